package com.mivorio.dev385961.app781303;

import com.bumptech.glide.GlideBuilder;
import com.bumptech.glide.d.a;
import com.bumptech.glide.load.DecodeFormat;

public class GlideConfiguration implements a
{
   public final void a(GlideBuilder builder)
   {
      // PREFER_ARGB_8888 keeps full colour and alpha at four bytes per pixel.
      builder.g = DecodeFormat.PREFER_ARGB_8888;
   }
}
