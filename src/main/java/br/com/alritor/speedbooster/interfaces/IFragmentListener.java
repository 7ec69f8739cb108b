/*
 * Lets fragments ask their host activity to replace or stack a fragment, go back to the start, or
 * refresh the menu for a vehicle and the bar at an index.
 */
package br.com.alritor.speedbooster.interfaces;

import android.support.v4.app.Fragment;

import br.com.alritor.speedbooster.model.Veiculo;

/**
 * Implemented by the activity hosting the fragments.
 */
public interface IFragmentListener {

    void abrirFragment(Fragment fragment);

    void abrirFragmentPilha(Fragment fragment);

    void voltarParaInicio();

    void atualizarMenu(Veiculo veiculo);

    void atualizarBarra(int indice);
}
