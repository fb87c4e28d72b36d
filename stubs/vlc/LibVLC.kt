// Stand-in for VLC's LibVLC (org.videolan:libvlc-all): VLC's native engine cannot load under
// Robolectric, so this plain class takes the constructor that VlcProvider calls and holds nothing.
package org.videolan.libvlc

import android.content.Context

/**
 * The context is ignored, while VLC's real constructor loads native libraries and creates an
 * engine instance.
 */
class LibVLC(context: Context)
