/*
 * Loads up to four package records off the main thread and shows them in a RecyclerView, with a
 * progress view visible while loading. onPreExecute creates the shared map and shows the progress
 * view, doInBackground fills the map through ExagearMethods and builds the adapter, and
 * onPostExecute hides the progress, wires clicks and attaches the adapter. Clicks reach the
 * caller's OnItemClickListener, split between a package card and the trailing install card.
 */
package studio.dorvibex.exagear.installer.Async;

import android.content.Context;
import android.content.pm.PackageInfo;
import android.os.AsyncTask;
import android.view.View;

import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import java.util.Map;
import java.util.TreeMap;

import studio.dorvibex.exagear.installer.Methods.ExagearMethods;
import studio.dorvibex.exagear.installer.R;

public class ExagearAsync extends AsyncTask<Void, String, ExagearListAdapter> {

    public View mView;
    public Context mContext;
    /**
     * Keyed "0", "1", ... in the order packages are found; it is created in onPreExecute, so
     * getMap returns null until the task has started.
     */
    Map<String, PackageInfo> mmap;
    RecyclerView mContentRv;
    private OnItemClickListener Listener;

    public ExagearAsync(View view) {
        mView = view;
        mContext = view.getContext();
    }

    public void setOnItemClickListener(OnItemClickListener listener){
        Listener=listener;
    }

    @Override
    protected void onPreExecute() {
        super.onPreExecute();
        mmap = new TreeMap<>();
        mContentRv = mView.findViewById(R.id.main_management_recycler);
        mView.findViewById(R.id.main_management_progress).setVisibility(View.VISIBLE);
    }

    @Override
    protected ExagearListAdapter doInBackground(Void[] objects) {
        // Keys stay contiguous from "0" because the counter only advances when a package is found,
        // and the adapter looks rows up by their position string. For example, if the first lookup
        // is null and the second is found, the second's info goes under "0".
        int mNo = 0;
        ExagearMethods exagearMethods = new ExagearMethods(mContext);
        PackageInfo crv5 = exagearMethods.getCRV5Info();
        if (crv5 != null) {
            mmap.put(String.valueOf(mNo), crv5);
            mNo++;
        }
        PackageInfo ed = exagearMethods.getEDInfo();
        if (ed != null) {
            mmap.put(String.valueOf(mNo), ed);
            mNo++;
        }
        PackageInfo et = exagearMethods.getETInfo();
        if (et != null) {
            mmap.put(String.valueOf(mNo), et);
            mNo++;
        }
        PackageInfo ex = exagearMethods.getEXInfo();
        if (ex != null) {
            mmap.put(String.valueOf(mNo), ex);
        }

        return new ExagearListAdapter(mmap, mContext);
    }

    @Override
    protected void onPostExecute(ExagearListAdapter adapter) {
        super.onPostExecute(adapter);
        adapter.setOnItemClickListener(new ExagearListAdapter.OnItemClickListener() {
            @Override
            public void onItemClick(View view, int position) {
                if ( view.getId() == R.id.main_exagearlist_cardview) {
                    // The row after the last package is the install card: with two packages,
                    // positions 0 and 1 are packages and 2 is install.
                    if ( mmap.size() == position ) {
                        if ( Listener != null ) {
                            Listener.OnInstallCardClick();
                        }
                        return;
                    }
                    if ( Listener != null ) {
                        Listener.OnExagearCardClick(position);
                    }
                }
            }
        });

        mView.findViewById(R.id.main_management_progress).setVisibility(View.GONE);
        LinearLayoutManager layoutManager = new LinearLayoutManager(mContext, LinearLayoutManager.VERTICAL, false);
        mContentRv.setLayoutManager(layoutManager);
        mContentRv.setAdapter(adapter);
    }

    public Map<String, PackageInfo> getMap(){
        return mmap;
    }

    public interface OnItemClickListener {
        void OnExagearCardClick(int position);
        void OnInstallCardClick();
    }
}
