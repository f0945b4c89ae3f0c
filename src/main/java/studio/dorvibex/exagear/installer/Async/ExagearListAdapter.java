/*
 * Adapter that renders one card per entry of a position-keyed map of PackageInfo, plus one extra
 * card at the end for installing. onBindViewHolder tags each card with its position and fills in
 * label, version and icon from the package manager. The adapter itself is the click listener of
 * every card and forwards the tagged position to the registered OnItemClickListener.
 */
package studio.dorvibex.exagear.installer.Async;

import android.content.Context;
import android.content.pm.PackageInfo;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.cardview.widget.CardView;
import androidx.recyclerview.widget.RecyclerView;

import java.util.Map;

import studio.dorvibex.exagear.installer.R;

class ExagearListAdapter extends RecyclerView.Adapter<ExagearListAdapter.ExagearViewHolder> implements View.OnClickListener {
    private OnItemClickListener mOnItemClickListener = null;
    private Map<String, PackageInfo> datas;
    private Context mContext;
    private ExagearViewHolder holder;

    public ExagearListAdapter(Map<String, PackageInfo> data, Context context) {
        datas = data;
        mContext = context;
    }

    @Override
    public ExagearViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.main_exagearlist, parent, false);
        // The field only keeps the most recently created holder; each holder's card is wired to
        // this adapter, whose onClick reads the position tag set at bind time.
        holder = new ExagearViewHolder(view, viewType);
        holder.line.setOnClickListener(this);
        return holder;
    }

    @Override
    public void onBindViewHolder(ExagearViewHolder holder, int position) {
        // The tag is rewritten on every bind, so a recycled card reports its current position.
        holder.line.setTag(position);
        PackageInfo packageInfo;
        // The position after the last installed package is the "install" card
        if ( datas.size() == position ) {
            holder.Name.setText("安装ExaGear");
            holder.Version.setText("安装一个新的版本");
            holder.Image.setImageDrawable(mContext.getResources().getDrawable(R.drawable.ic_add_to_queue_black_24dp));
            return;
        }
        // Relies on the keys being the decimal strings "0" to size-1, as ExagearAsync fills them.
        packageInfo = datas.get(String.valueOf(position));
        holder.Name.setText(packageInfo.applicationInfo.loadLabel(mContext.getPackageManager()).toString());
        // Example: a versionName of "3.0.2" shows as "V3.0.2".
        holder.Version.setText("V"+packageInfo.versionName);
        holder.Image.setImageDrawable(packageInfo.applicationInfo.loadIcon(mContext.getPackageManager()));
    }

    @Override
    public void onClick(View view) {
        if ( mOnItemClickListener != null ) {
            // The cast unboxes the Integer stored by setTag in onBindViewHolder.
            mOnItemClickListener.onItemClick(view, (int) view.getTag());
        }
    }

    public void setOnItemClickListener(OnItemClickListener onItemClickListener) {
        mOnItemClickListener = onItemClickListener;
    }

    @Override
    public int getItemCount() {
        // One extra row for the install card, so an empty map still yields one row.
        return datas.size() + 1;
    }

    public interface OnItemClickListener {
        void onItemClick(View view, int position);
    }

    public static class ExagearViewHolder extends RecyclerView.ViewHolder {
        public View view;
        public int viewType;
        public CardView line;
        public TextView Name;
        public TextView Version;
        public ImageView Image;

        public ExagearViewHolder(View itemView, int viewType) {
            super(itemView);
            this.viewType = viewType;
            view = itemView;
            line = itemView.findViewById(R.id.main_exagearlist_cardview);
            Name = itemView.findViewById(R.id.main_exagearlist_nameTextView);
            Version = itemView.findViewById(R.id.main_exagearlist_versionTextView);
            Image = itemView.findViewById(R.id.main_exagearlist_ImageView);
        }
    }
}
