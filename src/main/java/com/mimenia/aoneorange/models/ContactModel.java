package com.mimenia.aoneorange.models;

/**
 * One chat head as ChatDBAdapter stores it in its "chats" table. chatHead is the jid
 * (number@xmpp.vendor.example); message stays null until a message is exchanged.
 */
public class ContactModel {
    public String chatHead;
    public String status;
    public String message;
    public int msgstate;
    public long timeUTC;
    public int unreadcount;
    public String contact;
    public String date;
    public String time;
    public String mReceiptId;
    public int mSentOrReceived;

    public void setChatHead(String chatHead) {
        this.chatHead = chatHead;
    }
}
