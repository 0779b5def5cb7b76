/*
 * Plain holder of one question row as ExamineDbHelper loads it; answer indexes the options from 0,
 * like QidItem.choice.
 */
package com.bytedance.bdtracker;

/**
 * One row of examine_question. type 1 is true/false (options A and B), type 2 has four options.
 */
public class Question {
    public int qid;
    public String topic;
    public String picture;
    public String optionA;
    public String optionB;
    public String optionC;
    public String optionD;
    public int answer;
    public String analysis;
    public int type;
    public int cid;
}
