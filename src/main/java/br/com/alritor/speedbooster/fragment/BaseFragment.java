/*
 * Base fragment that debounces clicks: onClick is final and forwards to onClickComponent only when
 * at least 500 ms have passed since the last forwarded click.
 */
package br.com.alritor.speedbooster.fragment;

import android.content.Context;
import android.os.SystemClock;
import android.support.v4.app.Fragment;
import android.view.View;

public abstract class BaseFragment extends Fragment implements View.OnClickListener{

  private static final int INTERVALO_CLIQUE = 500;

  private long ultimoClique = 0;

  protected abstract void onClickComponent(View view);

  @Override
  public final void onClick(View view) {
    if(calcularDiferenca() >= INTERVALO_CLIQUE) {
      // Only accepted clicks move the timestamp. If a click is accepted at 10000 ms, one at 10300
      // is dropped and one at 10600 passes.
      ultimoClique = SystemClock.elapsedRealtime();
      onClickComponent(view);
    }
  }

  private long calcularDiferenca() {
    return (SystemClock.elapsedRealtime() - ultimoClique);
  }

  protected Context context() {
    return getContext();
  }

}
