/*
 * Lists the user's alerts in a RecyclerView, showing an empty-state layout instead when there are
 * none. Once the view exists, buscarAlertas asks AlertaService for the notifications of the stored
 * user's codapp behind a progress dialog. A successful reply replaces the list and is saved
 * through AlertaRepository, while an error or failure falls back to the alerts AlertaRepository
 * already holds. Every outcome ends in popularAdapter, which rebuilds the adapter for the current
 * list and picks which of the two views is visible.
 */
package br.com.alritor.speedbooster.fragment;

import android.app.ProgressDialog;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v4.app.Fragment;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.RotateAnimation;
import android.view.animation.TranslateAnimation;
import android.widget.LinearLayout;

import br.com.alritor.speedbooster.R;
import br.com.alritor.speedbooster.adapter.AlertaAdapter;
import br.com.alritor.speedbooster.model.Alerta;
import br.com.alritor.speedbooster.model.Mensagem;
import br.com.alritor.speedbooster.model.Usuario;
import br.com.alritor.speedbooster.repository.AlertaRepository;
import br.com.alritor.speedbooster.repository.UsuarioRepository;
import br.com.alritor.speedbooster.service.AlertaService;
import br.com.alritor.speedbooster.service.WebServiceInterface;

import java.util.ArrayList;
import java.util.List;

public class AlertasFragment extends Fragment {

  private RecyclerView lvAlertas;
  private LinearLayout llEmpty;
  /**
   * Starts empty in iniciarComponentes and is replaced, never appended to, by each callback of
   * buscarAlertas before popularAdapter reads it.
   */
  private List<Alerta> lista;
  private AlertaAdapter adapter;

  private RotateAnimation rotateAnimation, rotateAnimationReverse;
  private TranslateAnimation translateAnimationUp, translateAnimationBottom;
  private Animation animation;

  public AlertasFragment() {
  }

  public static AlertasFragment newInstance() {
    return new AlertasFragment();
  }

  @Override
  public void onCreate(@Nullable Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);
    // Declares that this fragment takes part in the options menu.
    setHasOptionsMenu(true);
  }

  @Override
  public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
    View view = inflater.inflate(R.layout.fragment_alertas, container, false);
    return view;
  }

  @Override
  public void onViewCreated(View view, @Nullable Bundle savedInstanceState) {
    super.onViewCreated(view, savedInstanceState);
    iniciarComponentes(view);
    buscarAlertas();
  }

  private void iniciarComponentes(View view) {
    // Rotations about the pixel point (50, 50): the first turns from 0 to 180 degrees and the
    // second from 180 to 360, each over 500 ms and holding its end angle once finished.
    rotateAnimation = new RotateAnimation(0, 180, 50, 50);
    rotateAnimationReverse = new RotateAnimation(180, 360, 50, 50);
    rotateAnimation.setFillAfter(true);
    rotateAnimation.setDuration(500);
    rotateAnimationReverse.setDuration(500);
    rotateAnimationReverse.setFillAfter(true);

    lvAlertas = view.findViewById(R.id.lv_alerta);
    // The number of alerts changes with each reply, so the RecyclerView is not told its size is
    // fixed.
    lvAlertas.setHasFixedSize(false);
    RecyclerView.LayoutManager linearLayoutManager = new LinearLayoutManager(getContext());
    lvAlertas.setLayoutManager(linearLayoutManager);

    llEmpty = view.findViewById(R.id.empty);
    lista = new ArrayList<>();
  }

  /**
   * A new adapter is built on every call instead of updating the old one, so it always reflects
   * the current lista. Both views are first set for a non-empty list and then swapped if it is
   * empty: with zero alerts the empty layout shows and the RecyclerView is gone, and with three
   * alerts the reverse holds.
   */
  private void popularAdapter() {
    // Clicking an alert does nothing
    adapter = new AlertaAdapter(getContext(), lista, (alerta) -> {
    });

    lvAlertas.setAdapter(adapter);
    llEmpty.setVisibility(View.GONE);
    lvAlertas.setVisibility(View.VISIBLE);

    if(lista.size() == 0) {
      llEmpty.setVisibility(View.VISIBLE);
      lvAlertas.setVisibility(View.GONE);
    }
  }

  private void buscarAlertas() {
    // Kept as a local and captured by the last callback passed to obterNotificacoes, which
    // dismisses it.
    ProgressDialog progress = new ProgressDialog(getContext());
    progress.setTitle(getString(R.string.alert_progress_title));
    progress.setMessage(getString(R.string.alert_progress_message));
    progress.show();

    // The stored user's codapp identifies whose notifications are requested.
    final Usuario usuario = UsuarioRepository.obterUsuario();
    String codapp = usuario.getCodapp();
    AlertaService.obterNotificacoes(codapp,
                                    (sucesso) -> {
                                      // Nothing is shown or saved once the user has left the
                                      // screen, as the views and context are gone.
                                      if(!isAdded()) return;
                                      // A reply without a body shows as no alerts. Saving it lets
                                      // the error and failure paths below show these alerts later.
                                      this.lista = sucesso != null ? sucesso : new ArrayList<>();
                                      popularAdapter();

                                      if(lista != null) {
                                        AlertaRepository.salvar(lista, getContext());
                                      }
                                    },
                                    (erro) -> {
                                      if(!isAdded()) return;
                                      // On an error reply the alerts last saved by the success
                                      // path are shown instead, so the screen still has content
                                      // without fresh data.
                                      this.lista = AlertaRepository.obterAlertas();
                                      popularAdapter();
                                    },
                                    (falha) -> {
                                      if(!isAdded()) return;
                                      // A failed request is handled the same way as an error
                                      // reply.
                                      this.lista = AlertaRepository.obterAlertas();
                                      popularAdapter();
                                    },
                                    () -> progress.dismiss());
  }



}
