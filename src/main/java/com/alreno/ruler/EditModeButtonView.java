/*
 * Inflates the editmodebuttonview layout whenever this RelativeLayout is built, from code or from
 * XML. It adds the inflated view as a child and keeps it so getView can return it to callers.
 */
package com.alreno.ruler;

import android.content.Context;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.RelativeLayout;

public class EditModeButtonView extends RelativeLayout
{
  private View editModeView;

  public EditModeButtonView(Context context){
    super(context);
    initView(context);
  }

  public EditModeButtonView(Context context, AttributeSet attrs) {
    super(context, attrs);
    initView(context);
  }

  private void initView(Context context){
    LayoutInflater inflater = LayoutInflater.from(context);
    // With a null parent, inflate returns the layout's own root, which addView then attaches, and
    // any layout parameters on that root are not applied.
    View view = inflater.inflate(R.layout.editmodebuttonview, null, false);
    addView(view);
    this.editModeView = view;
  }

  public View getView(){
    return editModeView;
  }

}
