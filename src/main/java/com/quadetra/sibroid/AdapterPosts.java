/*
 * Shows StructPosts items as rows of the adapter_post layout, each with a comment count, a like
 * count and a picture loaded from the post URL. getView inflates a row only when no recycled view
 * is given and keeps a ViewHolder in the view's tag. ViewHolder.fill then writes the item's values
 * into that row.
 */
package com.quadetra.sibroid;

import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.squareup.picasso.Picasso;

import java.util.ArrayList;

public class AdapterPosts extends ArrayAdapter<StructPosts> {

    public AdapterPosts(ArrayList<StructPosts> posts) {
        super(AppController.context, R.layout.adapter_post, posts);
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent){
        //Get the post
        final StructPosts posts = getItem(position);
        //Fill the adapter with new row from convertView
        ViewHolder viewHolder;
        // A recycled row already holds its ViewHolder in the tag, so only a new row pays for
        // inflation and the findViewById lookups.
        if(convertView == null){
            convertView = AppController.inflater.inflate(R.layout.adapter_post, parent, false);
            viewHolder = new ViewHolder(convertView);
            convertView.setTag(viewHolder);
        } else {
            viewHolder = (ViewHolder) convertView.getTag();
        }
        viewHolder.fill(this, posts, position);
        return convertView;
    }

    private static class ViewHolder{
        public TextView txtCommentCount;
        public TextView txtLikeCount;
        public ImageView imgPicture;

        public ViewHolder(View view){
            //set the object the UI element of adapter "view"
            imgPicture = (ImageView)view.findViewById(R.id.imgPicture);
            txtCommentCount = (TextView)view.findViewById(R.id.txtCommentCount);
            txtLikeCount = (TextView)view.findViewById(R.id.txtLikeCount);
        }

        public void fill(final ArrayAdapter<StructPosts> adapter, final StructPosts posts, final int position){
            //Fill the adapter with data we get
            txtCommentCount.setText(posts.comment_count + " Comment");
            txtLikeCount.setText(posts.like_count + " Like");
            // Picasso fetches the image asynchronously and sets it into the ImageView when it
            // arrives, using AppController.currentActivity as its context.
            Picasso.with(AppController.currentActivity).load(posts.url).into(imgPicture);
        }
    }
}
