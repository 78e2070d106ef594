/*
 * Wraps a SQLite database with two tables, one row per message and one row per chat head, built
 * from the create-table strings below. The constructor sets up one connection helper shared by all
 * instances, and open then stores a writable database in the db field. Every query and write
 * method uses db, so open must be called first. Chat heads are keyed by the toorfromuser column,
 * which the insert, delete, lookup and listing methods all filter on or read.
 */
package com.mimenia.aoneorange.adapter;

import android.content.ContentValues;
import android.content.Context;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.database.SQLException;
import android.database.sqlite.SQLiteDatabase;

import com.mimenia.aoneorange.models.ContactModel;

import java.util.ArrayList;

public class ChatDBAdapter {
	static final String DATABASE = "com.advaitammsg.db" ;
	static final int DATABASE_VERSION =1;
	static final String MESSAGE_TABLE="messages";
	static final String CHAT="m_chat";	
	static final String TIMEUTC="m_timeutc";
	static final String TOORFROMUSER="toorfromuser";
	static final String ISMINE="m_ismine";
	static final String MESSAGESTATE="msgstate";
	static final String R_ID="r_id";
	static final String DATE="date";
	static final String TIME="time";
	/**
	 * Static and never reset, so the first construction fixes the helper for every later instance.
	 */
	static  DataBaseConnect connctdb;
	/*Chat History*/
	static final String CHAT_TABLE    ="chats";
	static final String CONTACT       ="contact";
	static final String ID            = "id";
	static final String STATUS        ="status";
	static final String LASTMSG       ="lastmsg";
	static final String READ          ="read";
	static final String UNREADCOUNT   ="unreadcount";
	SharedPreferences sharedPreferences ;

	static final String	DATABASE_MSGS ="create table "+MESSAGE_TABLE+
	    	    	"( "+ID     +" integer primary key autoincrement,"+
	    	    	CHAT    +" text,"+
	    	    	TIMEUTC+" integer,"+
	    	    	TOORFROMUSER+" text,"+
	    	    	ISMINE  +" integer,"+
	    	    	MESSAGESTATE+" integer,"+
	    	    	R_ID    +" text,"+
	    	    	DATE    +" text,"+
	    	    	TIME    +" text);";   
		
	/**
	 * Rows here are kept one per contact by chatHeadsInsertFirst, which deletes before inserting,
	 * so a head's autoincrement id changes each time it is replaced.
	 */
	static final String DATABASE_CHAT_CONTACTS = "create table " + CHAT_TABLE
	    	   	 +"( "+ID+" integer primary key autoincrement," +TOORFROMUSER+" text,"+
	    	   		STATUS+" text, "+
	    	   	 LASTMSG+" text, "+
	    	   	 MESSAGESTATE+" integer, "+
	    	   	 ISMINE +" integer,"+
	    	   	 UNREADCOUNT+" integer, "+
	    	   	 TIMEUTC+" integer, "+CONTACT +" text,"+R_ID+" text," +
				DATE+" text,"+
				TIME+" text);";


	 public SQLiteDatabase db;
    

     public ChatDBAdapter(Context _context)	 {
		         
		   // Only the first construction creates the helper; the context passed to later instances
		   // is not used.
		   if(connctdb==null){
				  connctdb  = new DataBaseConnect(_context, DATABASE, null, DATABASE_VERSION);
				
			}
		 
	  }
    

  public ChatDBAdapter open() throws SQLException{
		
		  if(connctdb!=null){
	         // If no helper exists, db keeps its previous value, possibly null; returning this
	         // lets a caller write new ChatDBAdapter(ctx).open().
	         db =connctdb.getWritableDatabase(); 
	 
		  }
		  return this;
	}

	
  public void deleteAllContacts()throws SQLException{
	  // Does nothing when open has not set db.
	  if(db!=null){
		  db.execSQL("delete from "+ CHAT_TABLE);
	  }
  }
   
  public void close(){
	  System.out.println("Database closed...");
	
 }
  
  
  
      /*Replaces any existing chat head of the contact with a new row*/
     public void chatHeadsInsertFirst(ContactModel model){
    	
         // Deleting first keeps this method from adding a second row for the same chatHead; the
         // replacement row gets a fresh id.
         deleteChatContact(model.chatHead);
         ContentValues newValues = new ContentValues();
         newValues.put(TOORFROMUSER, model.chatHead);	
         newValues.put(STATUS, model.status);
         newValues.put(LASTMSG, model.message);
         newValues.put(MESSAGESTATE, model.msgstate);
         newValues.put(TIMEUTC, model.timeUTC);
         newValues.put(UNREADCOUNT, model.unreadcount);
         newValues.put(CONTACT, model.contact);
         newValues.put(STATUS, model.status);
         newValues.put(DATE, model.date);
         newValues.put(TIME, model.time);
         newValues.put(R_ID, model.mReceiptId);
         newValues.put(ISMINE,model.mSentOrReceived);      
         // A null model.message stores NULL in lastmsg, which is the condition
         // getAllNonChatContacts selects on.
         db.insert(CHAT_TABLE, null, newValues);
          	 	
	
	}
      
  /*Deleting Chat Contact*/
  public void deleteChatContact(String messanger)
      {   String where=TOORFROMUSER+"=?";
      String[] whereArgs = {messanger};
      // Matches toorfromuser exactly; the value is bound as a query argument, so it needs no
      // quoting.
      db.delete(CHAT_TABLE, where, whereArgs);
      
      }
  
/*checking whether a chat head exists for "user": returns 2 if it does, 1 otherwise
   */
  public int hasChatHead(String user){
	  // Any count of one or more matching rows gives 2, so duplicate rows are not told apart from
	  // a single head.
	  int val=1;
	  
	
	  Cursor cursor=db.query(CHAT_TABLE,null, TOORFROMUSER+"=?", new String[]{user},null, null, null);
	  if(cursor.getCount()>=1){
		  val=2;
	  }else{
		  val=1;
	  }
	  cursor.close();
      
      
      return val;
  }

      public ArrayList<String> getAllNumbers(){
     	 Cursor c = db.query(ChatDBAdapter.CHAT_TABLE,
     	                    new String[] {ChatDBAdapter.TOORFROMUSER},
     	                    null, null, null, null, null);
     	 ArrayList<String> numList  = new ArrayList<>();
     	 if (c.moveToFirst()) {
     	    do {
     	    	// Keeps the part before the first @; for example 12345@host becomes 12345, and a
     	    	// value with no @ is added whole. The query has no ORDER BY, so no order is
     	    	// imposed.
     	    	numList.add(c.getString(c.getColumnIndex(ChatDBAdapter.TOORFROMUSER)).split("@")[0]);
     	    } while (c.moveToNext());
     	 }
    	 c.close();
			 return numList;
  }

    public ArrayList<String> getAllNonChatContacts(){
        Cursor c = db.query(ChatDBAdapter.CHAT_TABLE,
                new String[] {ChatDBAdapter.TOORFROMUSER},
                "lastmsg is NULL", null, null, null, null);
        ArrayList<String> numList  = new ArrayList<>();
        if (c.moveToFirst()) {
            do {
                numList.add(c.getString(c.getColumnIndex(ChatDBAdapter.TOORFROMUSER)).split("@")[0]);
            } while (c.moveToNext());
        }
        c.close();
        return numList;
    }

}
