/*
 * Base for screens. onCreate applies a fade transition, sets the layout from getContentView, turns
 * on the action bar's up button when an action bar exists, then calls setup. Clicks on views using
 * the activity as listener reach onItemClick, since onClick is final.
 */
package br.com.alritor.speedbooster;

import android.os.Bundle;
import android.support.annotation.LayoutRes;
import android.support.annotation.Nullable;
import android.support.v7.app.AppCompatActivity;
import android.view.View;

public abstract class BaseActivity extends AppCompatActivity implements View.OnClickListener {

  @Override
  protected void onCreate(@Nullable Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);
    if (hasTransitionAnimation()) {
      overridePendingTransition(R.anim.fadein, R.anim.fadeout);
    }

    setContentView(getContentView());
    if (getSupportActionBar() != null) {
      // Subclasses can override isDefaultDisplayHome to hide the up arrow.
      getSupportActionBar().setDefaultDisplayHomeAsUpEnabled(isDefaultDisplayHome());
      getSupportActionBar().setDisplayHomeAsUpEnabled(isDefaultDisplayHome());
    }

    // Runs last so subclasses can look up views from the layout already set.
    setup();
  }

  private boolean hasTransitionAnimation() {
    return true;
  }

  public boolean isDefaultDisplayHome() {
    return true;
  }

  @Override
  public final void onClick(View v) {
    onItemClick(v);
  }

  @LayoutRes
  protected abstract int getContentView();

  protected abstract void setup();

  protected abstract void onItemClick(View v);
}
