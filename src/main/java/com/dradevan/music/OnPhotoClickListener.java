package com.dradevan.music;

/*
 * Told which photo of an index was tapped.
 */
public interface OnPhotoClickListener {

    void openContentAt(int position);

}
