/*
 * Holds one call-log row, with call type codes and the strings read by the history screen, and
 * prints its fields space-separated for display.
 */
package com.mimenia.aoneorange.ui.calllog;

public class CalllogModel
{
    public static final int CALL_INCOMING = 0;
    public static final int CALL_OUTGOING = 1;
    public static final int CALL_MISSSED = 2;
    public static final int CALL_GROUP_BOTH = 3;
    /**
     * A row whose type was never set counts as an outgoing call.
     */
    public int mcalltype = CALL_OUTGOING;
    public String    mduration;
    public String    mcost;
    public String    mrowIds;
    public String    mnumber;
    /**
     * dateFormatter expects this as yyyy-MM-dd, then whitespace, then the time with hours first.
     */
    public String    mcallstartdate;
    public String    mcallenddate;
    public String    mname;
    @Override
    public String toString(){

        StringBuilder builder = new StringBuilder();
        builder.append(mname).append(" ")
                .append(mnumber).append(" ")
                .append(mcallstartdate).append(" ")
                .append(mduration).append(" ")
                .append(mcost).append(" ")
                .append(mcalltype);

        return builder.toString();
    }

    public String getDuration(){
        return mduration;
    }
    public void setDuration(String dur){mduration = dur;};
    public String getCost(){return mcost;};
    public void setCost(String cost){mcost = cost;};
    public int getCallType(){return mcalltype;};
    public void setCallType(int type){mcalltype = type;};
    public String getNumber(){return mnumber;};
    public void setNumber(String number){mnumber = number;};
    public String getStartDate(){return mcallstartdate;};
    public void setStartDate(String startdate){mcallstartdate = startdate;};
    public String getEndDate(){return mcallenddate;};
    public void setEndDate(String enddate){mcallenddate = enddate;};
    public String getName(){return mname;};
    public void setName(String name){mname = name;};
}
