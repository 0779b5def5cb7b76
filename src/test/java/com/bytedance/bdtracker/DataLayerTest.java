/*
 * Robolectric tests of the question data layer. They cover PracticeLoader's question lists for
 * each mode and its saved positions, the chapter and category loaders, the favorite and
 * wrong-answer tables, and when ExamineDbHelper rebuilds its database. Loaders that report through
 * listeners run synchronously by calling run. PracticeLoader is started with onStart and polled
 * until its callback fires. The expected counts, such as 110 questions and 4 chapters, are those
 * of the question bank these tests run against.
 */
package com.bytedance.bdtracker;

import static com.lanbenia.jiakao.cmy.QuestionScreens.mode;
import static com.lanbenia.jiakao.cmy.TestUtil.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;

import android.app.Application;
import android.content.Intent;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.os.Parcel;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.concurrent.atomic.AtomicReference;

@RunWith(RobolectricTestRunner.class)
public class DataLayerTest {
    private final Application app = RuntimeEnvironment.getApplication();

    /**
     * The callback may come on another thread, so the list passes through an AtomicReference, and
     * waitFor polls until it is set.
     */
    private ArrayList<QidItem> load(Intent intent) throws Exception {
        final AtomicReference<ArrayList<QidItem>> result = new AtomicReference<>();
        PracticeLoader loader = PracticeLoader.create(app, new PracticeLoader.LoadCallback() {
            @Override
            public void onQuestionsLoaded(ArrayList<QidItem> list) {
                result.set(list);
            }
        }, intent);
        loader.onStart();
        waitFor(() -> result.get() != null);
        return result.get();
    }

    /**
     * Reduces items to their qids so that lists compare by question only.
     */
    private static ArrayList<Integer> qids(ArrayList<QidItem> items) {
        ArrayList<Integer> qids = new ArrayList<>();
        for (QidItem item : items) {
            qids.add(item.qid);
        }
        return qids;
    }

    @Test
    public void eachModeHandsItsListToTheCallback() throws Exception {
        ArrayList<Integer> all = qids(load(mode(1)));
        assertEquals(110, all.size());
        for (int i = 0; i < all.size(); i++) {
            // Mode 1 gives qids 1 to 110 in order.
            assertEquals(i + 1, (int) all.get(i));
        }

        ArrayList<Integer> shuffled = qids(load(mode(2)));
        assertEquals(new HashSet<>(all), new HashSet<>(shuffled));
        // Mode 2 returns the same questions in a different order.
        assertNotEquals(all, shuffled);

        ArrayList<QidItem> chapter = load(mode(3).putExtra("extra_question_cid", 2));
        assertEquals(28, chapter.size());
        // Only the first question's chapter is checked here.
        assertEquals(2, ExamineDbHelper.loadQuestion(app, chapter.get(0).qid).cid);

        // Category 11 holds the true/false questions through examine_relationship.
        ArrayList<QidItem> category = load(mode(4).putExtra("extra_question_cid", 11));
        assertEquals(55, category.size());
        for (QidItem item : category) {
            assertEquals(1, ExamineDbHelper.loadQuestion(app, item.qid).type);
        }

        // The exam draws at most 100, all different.
        ArrayList<Integer> exam = qids(load(mode(5)));
        assertEquals(100, exam.size());
        assertEquals(100, new HashSet<>(exam).size());

        // The review data is a marshalled parcel: an item count of 1, then one QidItem. Mode 6
        // reads it back with qid, answer and choice unchanged.
        Parcel parcel = Parcel.obtain();
        parcel.writeInt(1);
        QidItem answered = new QidItem();
        answered.qid = 7;
        answered.answer = 2;
        answered.choice = 1;
        answered.writeToParcel(parcel);
        QidItem review = load(mode(6).putExtra("extra_question_data", parcel.marshall())).get(0);
        assertEquals(7, review.qid);
        assertEquals(2, review.answer);
        assertEquals(1, review.choice);

        UserDataDb.insertEntryAndClose(app, "wrong_list", 5, 1);
        UserDataDb.insertEntryAndClose(app, "wrong_list", 40, 2);
        // qid 40 is the only wrong answer with cid 2. A cid of -1 applies no filter and finds both
        // entries.
        assertEquals(1, load(mode(7).putExtra("extra_table_name", "wrong_list").putExtra("extra_question_cid", 2)).size());
        assertEquals(2, load(mode(7).putExtra("extra_table_name", "wrong_list").putExtra("extra_question_cid", -1)).size());
    }

    @Test
    public void practiceInOrderChapterAndCategoryResumeEachAtItsOwnIndex() {
        // A null callback is enough because only the saved index is read.
        PracticeLoader order = PracticeLoader.create(app, null, mode(1));
        PracticeLoader chapter2 = PracticeLoader.create(app, null, mode(3).putExtra("extra_question_cid", 2));
        PracticeLoader chapter3 = PracticeLoader.create(app, null, mode(3).putExtra("extra_question_cid", 3));
        PracticeLoader category = PracticeLoader.create(app, null, mode(4).putExtra("extra_question_cid", 2));
        order.setOrderIndex(9);
        chapter2.setOrderIndex(4);
        category.setOrderIndex(6);
        // A fresh loader with the same mode and cid reads back the saved index, so the index is
        // stored outside the loader object.
        assertEquals(9, PracticeLoader.create(app, null, mode(1)).getOrderIndex());
        assertEquals(4, PracticeLoader.create(app, null, mode(3).putExtra("extra_question_cid", 2)).getOrderIndex());
        assertEquals(0, chapter3.getOrderIndex());
        // Chapter 2 and category 2 share a cid yet keep 4 and 6 apart, so the mode is part of what
        // the index is saved under. Chapter 3 was never set and reads 0.
        assertEquals(6, PracticeLoader.create(app, null, mode(4).putExtra("extra_question_cid", 2)).getOrderIndex());
        // Random practice and the exam always start at the first question.
        PracticeLoader random = PracticeLoader.create(app, null, mode(2));
        random.setOrderIndex(5);
        assertEquals(0, random.getOrderIndex());
    }

    @Test
    public void chaptersAndCategoriesComeWithCountsAndSubLevels() throws Exception {
        final AtomicReference<ArrayList<Category>> result = new AtomicReference<>();
        CategoryLoadThread.CategoryLoadListener listener = new CategoryLoadThread.CategoryLoadListener() {
            public void onStart() {
            }

            public void onResult(int status, ArrayList<Category> list) {
                // Status 0 means success. The assertion runs inside the callback, which run calls
                // on the test thread.
                assertEquals(0, status);
                result.set(list);
            }

            public boolean isCancelled() {
                return false;
            }
        };
        // Calling run rather than start keeps the load on the test thread, so the result is
        // already set when run returns.
        new CategoryLoadThread(app, listener, true, 0).run();
        assertEquals(4, result.get().size());
        int total = 0;
        for (Category chapter : result.get()) {
            total += chapter.count;
            assertFalse(ExamineDbHelper.hasSubItems(app, true, chapter.cid));
        }
        // The four top-level chapters have no sub-levels, and their counts add up to all 110
        // questions.
        assertEquals(110, total);

        new CategoryLoadThread(app, listener, false, 0).run();
        assertEquals(2, result.get().size());
        assertTrue(ExamineDbHelper.hasSubItems(app, false, 20));
        new CategoryLoadThread(app, listener, false, 20).run();
        // The category root has 2 entries, cid 20 has 3 children, and the first child has no
        // sub-levels.
        assertEquals(3, result.get().size());
        assertFalse(ExamineDbHelper.hasSubItems(app, false, result.get().get(0).cid));
    }

    @Test
    public void userListsKeepTheirEntriesAndListCountsFollowThem() throws Exception {
        UserDataDb.insertEntryAndClose(app, "favorite_list", 3, 1);
        UserDataDb.insertEntryAndClose(app, "favorite_list", 4, 1);
        // A second insert of the same question keeps its first cid.
        UserDataDb.insertEntryAndClose(app, "favorite_list", 4, 2);
        assertTrue(UserDataDb.containsEntryAndClose(app, "favorite_list", 4));
        assertFalse(UserDataDb.containsEntryAndClose(app, "wrong_list", 4));

        final AtomicReference<ArrayList<Category>> result = new AtomicReference<>();
        new AppListLoadThread(app, new AppListLoadThread.AppListLoadListener() {
            public void onStart() {
            }

            public void onResult(int status, ArrayList<Category> list) {
                result.set(list);
            }

            public boolean isCancelled() {
                return false;
            }
        }, true, 0, "favorite_list").run();
        // Grouped by chapter, qids 3 and 4 both count under cid 1, giving 2. Because the first cid
        // is kept, the second entry stays at 0.
        assertEquals(2, result.get().get(0).count);
        assertEquals(0, result.get().get(1).count);

        UserDataDb.deleteEntryAndClose(app, "favorite_list", 3);
        // After deleting qid 3, one favorite remains. A cid of -1 counts across every cid.
        assertEquals(1, UserDataDb.countEntries(app, "favorite_list", -1));
    }

    @Test
    public void theBankIsRebuiltOnlyForAnotherVersionAndAFailedQueryReportsStatus5() throws Exception {
        File file = new File(app.getCacheDir(), "jiakao_kmy.db");
        // Opening the helper once creates jiakao_kmy.db in the cache dir before the test edits the
        // file directly.
        new ExamineDbHelper(app).close();
        SQLiteDatabase db = SQLiteDatabase.openDatabase(file.getPath(), null, SQLiteDatabase.OPEN_READWRITE);
        db.execSQL("DELETE FROM examine_question WHERE qid > 100");
        db.close();
        new ExamineDbHelper(app).close();
        // With the same version, the helper keeps the edited file, so only 100 questions remain.
        assertEquals(100, questionCount());

        db = SQLiteDatabase.openDatabase(file.getPath(), null, SQLiteDatabase.OPEN_READWRITE);
        // A different stored version makes the next helper rebuild the file, which brings back all
        // 110 questions.
        db.setVersion(2);
        db.execSQL("DROP TABLE examine_relationship");
        db.close();
        assertEquals(110, questionCount());

        // A table that is missing makes the load report status 5.
        db = SQLiteDatabase.openDatabase(file.getPath(), null, SQLiteDatabase.OPEN_READWRITE);
        // The version is left alone, so no rebuild repairs this. The chapter query fails, and the
        // loader reports 5 through its listener rather than throwing out of run.
        db.execSQL("DROP TABLE examine_chapter");
        db.close();
        final int[] status = {-1};
        new CategoryLoadThread(app, new CategoryLoadThread.CategoryLoadListener() {
            public void onStart() {
            }

            public void onResult(int code, ArrayList<Category> list) {
                status[0] = code;
            }

            public boolean isCancelled() {
                return false;
            }
        }, true, 0).run();
        assertEquals(5, status[0]);
    }

    private int questionCount() {
        ExamineDbHelper helper = new ExamineDbHelper(app);
        // Counts every question; -1 applies no cid filter, as in the other calls.
        Cursor cursor = helper.queryQuestions(true, -1);
        int count = cursor.getCount();
        cursor.close();
        helper.close();
        return count;
    }
}
