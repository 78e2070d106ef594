/*
 * Shows the signed-in user's wallet transactions as a list in a tab. onCreateView reads the saved
 * credentials and calls updateTransactionList. That method posts a JSON request on a background
 * AsyncTask, and the reply comes back on the main thread to getHistoryDetails. getHistoryDetails
 * parses the reply into HistoryElement rows and swaps in a new HistoryListAdapter. mAsyncTask
 * always holds the latest task, which onStop cancels and onStart restarts. count remembers how
 * many rows are on screen, so a reply with the same number of rows leaves the list alone.
 */
package com.mimenia.aoneorange.ui.wallet;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.support.v4.app.Fragment;
import android.support.v4.content.ContextCompat;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.mimenia.aoneorange.R;
import com.mimenia.aoneorange.utils.HTTPOrHTTPSConnectAndStream;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class HistoryTab extends Fragment {

    private ListView mLVHistoryList;
    private TextView mTVHistoryLabel;
    private View mProgressBar;
    private HistoryListAdapter mHistoryListAdapter;

    private ArrayList<HistoryElement> mTransactionList = new ArrayList<>();
    private AsyncTask<String, Void, String> mAsyncTask;
    /**
     * Size of the list last handed to the adapter. It starts at 0, so the first non-empty reply is
     * always shown.
     */
    private int count = 0;
    /**
     * A constant with a literal initializer, which lets the inner task use it as a switch case
     * label.
     */
    final int ASYNCTASK_READ_HISTORY = 0;
    SharedPreferences mSharedPreferences;

    public HistoryTab() {
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {

        View root = inflater.inflate(R.layout.wallet_history_tab, container, false);
        mSharedPreferences = inflater.getContext().getSharedPreferences("MyPrefs", Context.MODE_PRIVATE);

        mLVHistoryList = (ListView) root.findViewById(R.id.LVHistoryList);
        // Stays hidden until a reply with at least one transaction arrives, so an empty or failed
        // load shows only the label.
        mLVHistoryList.setVisibility(View.GONE);
        mTVHistoryLabel = (TextView) root.findViewById(R.id.TVHistoryLabel);
        mProgressBar = root.findViewById(R.id.progressBar);

        updateTransactionList();

        return root;
    }


    /**
     * Builds the request body from the "MyPrefs" values "phoneNo" and "pass", sending an empty
     * string for either one if it is missing. Each call cancels the previous task and replaces
     * mAsyncTask, so onStop cancels every request still running.
     */
    public void updateTransactionList() {
        JSONObject params = new JSONObject();
        try {
            params.put("Subscriber", mSharedPreferences.getString("phoneNo", ""));
            params.put("Password", mSharedPreferences.getString("pass", ""));
            params.put("NoOfTransaction", "-1");            // get transaction details
        } catch (JSONException e) {
            e.printStackTrace();
            Toast.makeText(getContext(), "Please try after some time", Toast.LENGTH_SHORT).show();
        }

        if (mAsyncTask != null)
            mAsyncTask.cancel(true);
        // The three arguments arrive in doInBackground as urls[0] (address), urls[1] (request
        // body) and urls[2] (content type), in that order.
        mAsyncTask = new ASyncTaskLoadTranscation(ASYNCTASK_READ_HISTORY)
                .execute("https://wallet.example/dialer/ViewWalletTransactionDetails",
                        params.toString(), "application/json");      // get transaction details
    }


    public void getHistoryDetails(String result) {
        try {
            ArrayList<HistoryElement> list;
            JSONObject jsonObject = new JSONObject(result);

            String status = jsonObject.getString("Status");
            String message = jsonObject.getString("Message");

            // This runs only after both "Status" and "Message" have been read. A reply missing
            // either key throws first, which hides the progress bar, keeps the current list and
            // shows a toast.
            mProgressBar.setVisibility(View.GONE);

            // Either a "failure" status or that exact message counts as empty. Only the label
            // changes here: a list shown by an earlier reply stays visible.
            if (status.equals("failure") ||
                    message.equals("No Transaction found")) {
                mTVHistoryLabel.setText("No Transactions found");
                // The label colour is changed only on API 23 and above; older devices keep the
                // layout's colour.
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                    mTVHistoryLabel.setTextColor(ContextCompat.getColor(getActivity(), R.color.font_name));
                }

            }
            else {
                JSONArray jsonArray = jsonObject.getJSONArray("TransactionList");
                HistoryElement ele;
                list = new ArrayList<>();
                for (int i = 0; i < jsonArray.length(); i++) {
                    ele = new HistoryElement();
                    // Each array entry must be an object holding all five keys. One missing key
                    // throws, and the whole reply is dropped through the catch below.
                    JSONObject subObject = (JSONObject) jsonArray.get(i);
                    ele.Description = subObject.getString("Description");
                    ele.Credit = subObject.getString("Credit");
                    ele.Debit = subObject.getString("Debit");
                    ele.Status = subObject.getString("Status");
                    ele.Date = subObject.getString("Date");
                    // A Credit value of "-" marks a debit. For example, Credit "-" with Debit "50"
                    // becomes TXN_DEBIT and is drawn as "-50", while Credit "20" becomes
                    // TXN_CREDIT and is drawn as "+20".
                    if (!ele.Credit.equals("-"))
                        ele.TxnType = ele.TXN_CREDIT;
                    else
                        ele.TxnType = ele.TXN_DEBIT;
                    list.add(ele);
                }
                // The list is replaced only when the new size is non-zero and differs from count.
                // Trace: count 0 with a reply of 3 rows shows them and sets count to 3; a later
                // reply of 3 rows is skipped even if its contents differ; a reply of 4 rows
                // replaces the list.
                if (list.size() > 0&& count != list.size()) {
                    mTransactionList = list;
                    count = mTransactionList.size();
                    mLVHistoryList.setVisibility(View.VISIBLE);
                    mHistoryListAdapter = new HistoryListAdapter(getActivity(), R.layout.rchistory_row, mTransactionList);
                    mLVHistoryList.setAdapter(mHistoryListAdapter);
                }
            }
        } catch (JSONException e) {
            e.printStackTrace();
            mProgressBar.setVisibility(View.GONE);
            Toast.makeText(getActivity(), "Please try after some time", Toast.LENGTH_SHORT).show();
        }
    }


@Override
public void onStart() {
        super.onStart();
        // A request cancelled by onStop is sent again when the tab shows again.
        if (mAsyncTask.isCancelled())
            updateTransactionList();
}

@Override
public void onStop() {
        // cancel(true) may interrupt the background thread. A cancelled task gets onCancelled
        // instead of onPostExecute, so no late reply reaches a stopped fragment.
        mAsyncTask.cancel(true);
        super.onStop();
}

    /**
     * One parsed transaction row. TxnType holds one of the two per-instance constants, and the
     * adapter compares it against them.
     */
    private class HistoryElement {
        final int TXN_CREDIT = 0;
        final int TXN_DEBIT = 1;

        int TxnType;
        String Description;
        String Credit;
        String Debit;
        String Status;
        String Date;
    }


    /**
     * Caches a row's child views in the row's tag, so a recycled row skips the findViewById
     * lookups.
     */
    static class HistoryHolderAdapter {
        TextView sTVTranscationTitle;
        TextView sTVTranscationDate;
        ImageView sIVTranscationStatusIcon;
        TextView sTVTranscationAmount;
        TextView sTVTranscationStatus;
    }


    private class HistoryListAdapter extends ArrayAdapter<HistoryElement> {

        Context context;
        int layoutResourceId;
        ArrayList<HistoryElement> data = null;


        public HistoryListAdapter(@NonNull Context context, int resource,
                                  @NonNull ArrayList<HistoryElement> objects) {
            super(context, resource, objects);

            this.context = context;
            this.layoutResourceId = resource;
            this.data = objects;
        }

        @Override
        public int getCount() {

            // Calls updateTransactionList, so each time the list view asks for the count a fresh
            // request is sent and any running one is cancelled. The number returned comes from the
            // backing list.
            updateTransactionList();
            return super.getCount();
        }

        @NonNull
        @Override
        public View getView(int position, @Nullable View convertView,
                            @NonNull ViewGroup parent) {
            View row = convertView;
            HistoryHolderAdapter holder = null;

            // A null convertView means a new row is inflated and its holder attached. Otherwise
            // the recycled row's holder is reused and only its contents are rebound.
            if (row == null) {
                LayoutInflater inflater = getLayoutInflater();
                row = inflater.inflate(layoutResourceId, parent, false);
                holder = new HistoryHolderAdapter();

                holder.sTVTranscationTitle = (TextView) row.findViewById(R.id.TVTranscationTitle);
                holder.sTVTranscationDate = (TextView) row.findViewById(R.id.TVTranscationDate);
                holder.sIVTranscationStatusIcon = (ImageView) row.findViewById(R.id.IVTranscationStatusIcon);
                holder.sTVTranscationAmount = (TextView) row.findViewById(R.id.TVTranscationAmount);
                holder.sTVTranscationStatus = (TextView) row.findViewById(R.id.TVTranscationStatus);

                row.setTag(holder);
            }
            else {
                holder = (HistoryHolderAdapter) row.getTag();
            }

            HistoryElement transaction = data.get(position);

            holder.sTVTranscationTitle.setText(transaction.Description);
            holder.sTVTranscationDate.setText(transaction.Date);
            holder.sTVTranscationStatus.setText(transaction.Status);

            if (transaction.TxnType == transaction.TXN_CREDIT) {
                holder.sTVTranscationAmount.setText("+" + transaction.Credit);
            }
            else {
                holder.sTVTranscationAmount.setText("-" + transaction.Debit);
            }

            // Update success or failed icon
            if (transaction.Status.contains("success")) {
                holder.sIVTranscationStatusIcon.setImageDrawable(ContextCompat.getDrawable(getContext(), R.drawable.ic_mywallet_success));
            }
            else {
                holder.sIVTranscationStatusIcon.setImageDrawable(ContextCompat.getDrawable(getContext(),R.drawable.ic_mywallet_failed));
            }

            return row;
        }
    }


    private class ASyncTaskLoadTranscation extends AsyncTask<String, Void, String> {
        /**
         * Chooses the switch branch in both doInBackground and onPostExecute. Only
         * ASYNCTASK_READ_HISTORY does any work.
         */
        int task;

        ASyncTaskLoadTranscation(int t) {
            task = t;
        }

        @Override
        protected String doInBackground(String... urls) {
            HTTPOrHTTPSConnectAndStream HTTPConnectAndStream = new HTTPOrHTTPSConnectAndStream();
            String response = null;

            switch (task) {
                case ASYNCTASK_READ_HISTORY:
                    response = HTTPConnectAndStream.getJSONFeedByPostMethod(urls[0], urls[1], urls[2]);
                    if(!isCancelled()) {
                        break;
                    }
                    // a cancelled request yields no response

                default:
                    response = null;
                    break;
            }

            return response;
        }

        @Override
        protected void onPostExecute(String result) {
            // The replies "error" and "timeout" get the no-internet toast instead of being parsed.
            // Anything else is handed on as JSON.
            if (result.equals("error") || result.equals("timeout")) {
                Toast.makeText(getActivity(), getResources().getString(R.string.no_internet),
                        Toast.LENGTH_SHORT).show();
            }
            else {
                switch (task) {
                    case ASYNCTASK_READ_HISTORY:
                        getHistoryDetails(result);
                        break;
                }
            }
        }
    }

}
