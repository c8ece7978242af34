/*
 * An empty fragment; it overrides nothing, so it adds no behaviour.
 */
package com.telrofen.ui.widget;

import android.support.v4.app.Fragment;

public class FragmentoKalturaPlayer extends Fragment {

  public FragmentoKalturaPlayer() {
  }
}
