/*
 * Glide module that tells Glide to prefer full 32-bit ARGB_8888 bitmap decoding and registers no
 * custom components.
 */
package com.mivorio.dev385961.app781303;

import android.content.Context;

import com.bumptech.glide.Glide;
import com.bumptech.glide.GlideBuilder;
import com.bumptech.glide.module.GlideModule;
import com.bumptech.glide.load.DecodeFormat;

public class GlideConfiguration implements GlideModule
{
   public final void applyOptions(Context context, GlideBuilder builder)
   {
      builder.setDecodeFormat(DecodeFormat.PREFER_ARGB_8888);
   }

   /**
    * Left empty, so Glide keeps its standard components.
    */
   public void registerComponents(Context context, Glide glide)
   {
   }
}
