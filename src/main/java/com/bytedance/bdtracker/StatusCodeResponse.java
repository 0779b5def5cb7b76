/*
 * Holds the status_code from a server JSON reply and shows a matching toast. Codes 101, 102 and
 * 200 each have their own message, and any other code gets the unknown-error one.
 */
package com.bytedance.bdtracker;

import android.app.Activity;

import com.lanbenia.jiakao.cmy.R;

import org.json.JSONException;
import org.json.JSONObject;

public class StatusCodeResponse {
   public int statusCode;

   public void parseFrom(JSONObject object) throws JSONException {
      // getInt throws JSONException when the key is missing or not numeric.
      this.statusCode = object.getInt("status_code");
   }

   public void showStatusMessage(Activity activity) {
      int messageRes;
      switch(this.statusCode) {
      case 101:
         messageRes = R.string.status_code_data_disconnected;
         break;
      case 102:
         messageRes = R.string.status_code_connect_error;
         break;
      case 200:
         messageRes = R.string.status_code_success;
         break;
      default:
         messageRes = R.string.status_code_unknown_error;
      }

      AppUtils.showToast(activity.getApplicationContext(), messageRes);
   }
}
