/*
 * A tree node for a category: cid identifies it, parentId holds the parent's cid, and children
 * starts empty for sub-nodes. toString gives a debug form such as (cid:3 pid:1 name:x count:12).
 */
package com.bytedance.bdtracker;

import java.util.ArrayList;

public class Category {
   public int cid;
   public int parentId;
   public String name;
   public int count;
   public ArrayList<Category> children = new ArrayList<>();

   @Override
   public String toString() {
      StringBuilder builder = new StringBuilder();
      builder.append("(cid:");
      builder.append(this.cid);
      builder.append(" pid:");
      builder.append(this.parentId);
      builder.append(" name:");
      builder.append(this.name);
      builder.append(" count:");
      builder.append(this.count);
      builder.append(")");
      return builder.toString();
   }
}
