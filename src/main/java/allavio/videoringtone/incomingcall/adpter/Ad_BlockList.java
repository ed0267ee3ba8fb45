/*
 * Lists blocked phone numbers and shows each number with the contact name that ColorCallUtil finds
 * for it. The adapter never removes anything itself. The remove button hands the row's current
 * index and number to the OnMyCommonItem callback, and any change to the list and its notification
 * is up to that callback. The list is held by reference, so changes the caller makes show up in
 * getItemCount and in later binds.
 */
package allavio.videoringtone.incomingcall.adpter;

import android.annotation.SuppressLint;
import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.RecyclerView;

import java.util.ArrayList;

import allavio.videoringtone.incomingcall.R;
import allavio.videoringtone.incomingcall.Utility.InterfaceFol.OnMyCommonItem;
import allavio.videoringtone.incomingcall.vUtils.ColorCallUtil;
import allavio.videoringtone.incomingcall.vUtils.MyUtils;

public class Ad_BlockList extends RecyclerView.Adapter<Ad_BlockList.Holder> {


    Context cn;
    /**
     * This empty list is replaced by the constructor argument, which is shared with the caller and
     * not copied.
     */
    ArrayList<String> alllist = new ArrayList<>();
    OnMyCommonItem onMyCommonItem;
    public Ad_BlockList(Context cn, ArrayList<String> alllist, OnMyCommonItem onMyCommonItem) {
        this.cn = cn;
        this.alllist = alllist;
        this.onMyCommonItem = onMyCommonItem;
    }

    @NonNull
    @Override
    public Holder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        View v = LayoutInflater.from(cn).inflate(R.layout.ad_blocklist, parent, false);
        Holder ho = new Holder(v);
        return ho;
    }

    @Override
    public void onBindViewHolder(@NonNull Holder holder, @SuppressLint("RecyclerView") int position) {

        String number = alllist.get(position);
        holder.setnumber.setText(number);

        // The name lookup runs again on every bind, since this adapter keeps no cache of names.
        String name = ColorCallUtil.getContactName(cn, number);
        holder.setname.setText(name);

        holder.btnremove.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // The row's current place: rows below a removed one move up without a rebind.
                int at = holder.getAdapterPosition();
                // The number is read from the list at click time, so the index and number passed
                // on refer to the same entry even after earlier rows were removed.
                onMyCommonItem.OnMyClick1(at,alllist.get(at));
            }
        });
    }

    @Override
    public int getItemCount() {
        return alllist.size();
    }

    public class Holder extends RecyclerView.ViewHolder {
        TextView setname,setnumber;
        ImageView btnremove;
        LinearLayout laymain;
        ImageView iconblock;
        public Holder(@NonNull View itemView) {
            super(itemView);
            laymain=itemView.findViewById(R.id.laymain);
            setname=itemView.findViewById(R.id.setname);
            setnumber=itemView.findViewById(R.id.setnumber);
            btnremove=itemView.findViewById(R.id.btnremove);
            iconblock = itemView.findViewById(R.id.iconblock);

            // Icon sizes are applied once per holder at creation, not on each bind.
            MyUtils.setsize(cn,iconblock,110,true);
            MyUtils.setsize(cn,btnremove,60,true);
        }
    }
}
