/*
 * RecyclerView adapter that shows promotion banners, each as text plus an image drawn over a
 * shared background. The cell layout is chosen once, in the constructor, from a clinic setting
 * that defaults to 1. It is returned as the view type for every position, so all rows share one
 * layout. Row clicks go from the holder back to the adapter, which forwards them to the registered
 * AdapterView.OnItemClickListener.
 */
package ru.jalnezo.simedpatientcommon.clinics.promotion;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import java.util.ArrayList;

import ru.jalnezo.simedpatientcommon.DataPathDefault;
import ru.jalnezo.simedpatientcommon.R;
import ru.jalnezo.simedpatientcommon.StaticMethods;
import ru.jalnezo.simedpatientcommon.clinics.promotion.model.Promotion;
import ru.jalnezo.simedpatientcommon.core.businessLogic.SettingsManager;

public class PromotionRVAdapterAutoType extends RecyclerView.Adapter<PromotionRVAdapterAutoType.ViewHolder >{

    private ArrayList<Promotion> promotions;
    private AdapterView.OnItemClickListener mOnItemClickListener;
    private Context context;
    /**
     * View type used for every row: 1 is the linear cell and 2 is the circle cell.
     */
    private int typeView;


    public PromotionRVAdapterAutoType(ArrayList<Promotion> studentList, Context context){
        this.promotions = studentList;
        this.context = context;
        // The setting is keyed by the clinic id loaded from XML and read only here, so a later
        // change does not affect an existing adapter.
        typeView = SettingsManager.getIntOption(context, DataPathDefault.clinicIdLoadFromXml(context) , SettingsManager.SettingType.BannerLinearListCellType.toString(), 1);
    }

    public class ViewHolder extends RecyclerView.ViewHolder implements View.OnClickListener {

        TextView textView;
        ImageView imageView;
        PromotionRVAdapterAutoType adapter;

        public ViewHolder(View itemView, PromotionRVAdapterAutoType adapter) {
            super(itemView);
            itemView.setOnClickListener(this);
            textView = itemView.findViewById(R.id.advertising_block_text);
            imageView = itemView.findViewById(R.id.advertising_block_image);
            this.adapter = adapter;
        }

        @Override
        public void onClick(View v) {
            // Passing the holder selects the private overload below, which reports the click
            // rather than replacing the listener.
            this.adapter.setItemClickListener(this);
        }
    }

    @Override
    public PromotionRVAdapterAutoType.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View v;
        // 1 - linear cell, 2 - circle cell
        switch (viewType) {
            case 1:
                v = LayoutInflater.from(parent.getContext()).inflate(R.layout.promotion_block, parent, false);
                break;
            case 2:
                v = LayoutInflater.from(parent.getContext()).inflate(R.layout.promotion_circle_block, parent, false);
                break;
            // Any setting value other than 1 or 2 makes view creation fail with this exception.
            default:
                throw new RuntimeException("ViewType not founded. Type id = " + viewType);
        }

        return new ViewHolder(v, this);
    }

    @Override
    public void onBindViewHolder(ViewHolder holder, int position) {
        // The background is decoded on every bind and combined with the banner image by
        // StaticMethods.getLogo. Rows with no bannerImage leave the ImageView untouched.
        Bitmap backgroundBitmap = BitmapFactory.decodeResource(context.getResources(),
                R.mipmap.promotion_background);
        holder.textView.setText(promotions.get(position).bannerText);
        if (promotions.get(position).bannerImage != null) {
            Bitmap newBitmap = StaticMethods.getLogo(backgroundBitmap, promotions.get(position).bannerImage);
            holder.imageView.setImageBitmap(newBitmap);
        }
    }

    @Override
    public int getItemViewType(int position) {
        return this.typeView;
    }

    @Override
    public int getItemCount() {
        return promotions.size();
    }

    /**
     * Registers the listener that receives row clicks; while it is null, clicks do nothing.
     */
    public void setItemClickListener(AdapterView.OnItemClickListener itemClickListener) {
        this.mOnItemClickListener = itemClickListener;
    }

    private void setItemClickListener(ViewHolder viewHolder) {
        if (mOnItemClickListener != null) {
            // Reports the click with a null parent view, the holder's current adapter position and
            // its item id.
            mOnItemClickListener.onItemClick(null, viewHolder.itemView, viewHolder.getAdapterPosition(), viewHolder.getItemId());
        }
    }
}
