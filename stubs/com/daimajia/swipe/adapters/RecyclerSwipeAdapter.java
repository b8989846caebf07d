// STAND-IN (not the real library): daimajia AndroidSwipeLayout RecyclerSwipeAdapter; a plain RecyclerView.Adapter.
package com.daimajia.swipe.adapters;

import android.support.v7.widget.RecyclerView;

/**
 * Stand-in for daimajia AndroidSwipeLayout's RecyclerSwipeAdapter (com.daimajia.swipe:library):
 * the app uses only its RecyclerView.Adapter part, so it is a plain adapter here.
 */
public abstract class RecyclerSwipeAdapter<VH extends RecyclerView.ViewHolder> extends RecyclerView.Adapter<VH> {
}
