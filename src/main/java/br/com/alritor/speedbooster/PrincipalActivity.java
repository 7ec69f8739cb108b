/*
 * Hosts the app's main screen: a frame container whose fragment is swapped by a bottom tab bar and
 * a side drawer. onCreate binds the views, fills the drawer header with the stored user and
 * registers the push token. It then picks the first fragment from the launch extras and starts the
 * offline sync calls. Tab taps, drawer items and fragments calling back through IFragmentListener
 * all route through abrirFragment or abrirFragmentPilha, and selecionarAba keeps the highlighted
 * tab in step with the shown fragment after a short delay. Back presses close the drawer first,
 * then pop stacked fragments, and only then leave the activity.
 */
package br.com.alritor.speedbooster;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.support.annotation.NonNull;
import android.support.design.widget.BottomNavigationView;
import android.support.design.widget.NavigationView;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.support.v4.content.ContextCompat;
import android.support.v4.view.GravityCompat;
import android.support.v4.widget.DrawerLayout;
import android.support.v7.app.AppCompatActivity;
import android.text.TextUtils;
import android.view.MenuItem;
import android.view.inputmethod.InputMethodManager;
import android.widget.TextView;

import br.com.alritor.speedbooster.fragment.AlertasFragment;
import br.com.alritor.speedbooster.fragment.ConfiguracaoFragment;
import br.com.alritor.speedbooster.fragment.Direcao2Fragment;
import br.com.alritor.speedbooster.fragment.GerenciarVeiculoFragment;
import br.com.alritor.speedbooster.fragment.RevendasFragment;
import br.com.alritor.speedbooster.interfaces.IFragmentListener;
import br.com.alritor.speedbooster.model.Mensagem;
import br.com.alritor.speedbooster.model.Usuario;
import br.com.alritor.speedbooster.model.Veiculo;
import br.com.alritor.speedbooster.repository.SistemaRepository;
import br.com.alritor.speedbooster.repository.UsuarioRepository;
import br.com.alritor.speedbooster.service.Sincronizar;
import br.com.alritor.speedbooster.service.UsuarioService;

import com.aurelhubert.ahbottomnavigation.AHBottomNavigation;
import com.aurelhubert.ahbottomnavigation.AHBottomNavigationAdapter;
import com.facebook.AccessToken;
import com.facebook.GraphRequest;
import com.facebook.HttpMethod;
import com.facebook.login.LoginManager;
import com.google.firebase.iid.FirebaseInstanceId;

/**
 * NavigationView and BottomNavigationView both declare onNavigationItemSelected with the same
 * signature, so the single method below satisfies both interfaces.
 */
public class PrincipalActivity extends AppCompatActivity
        implements NavigationView.OnNavigationItemSelectedListener,
        IFragmentListener, BottomNavigationView.OnNavigationItemSelectedListener,
        AHBottomNavigation.OnTabSelectedListener {

    /**
     * Tab bar whose positions 0 to 3 map to the four content fragments in selecionarAba and
     * onTabSelected, while position 4 opens the drawer instead of showing a fragment.
     */
    private AHBottomNavigation bottomNavigation;
    /**
     * Kept as a field because atualizarMenu rewrites this header line whenever the chosen vehicle
     * changes.
     */
    private TextView tvVeiculo;
    private DrawerLayout drawer;
    private NavigationView navigationView;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_principal);
        // Views must be bound before abrirFragmentInicial runs, since it selects a tab on
        // bottomNavigation.
        iniciarComponentes();
        abrirFragmentInicial();
        // The three sync calls run after the UI is set up, each time this activity is created.
        Sincronizar.salvarOfflines();
        Sincronizar.removerOffline();
        Sincronizar.salvarIdioma();
    }

    private void iniciarComponentes() {
        drawer = (DrawerLayout) findViewById(R.id.drawer_layout);
        navigationView = (NavigationView) findViewById(R.id.nav_view);
        navigationView.setNavigationItemSelectedListener(this);

        bottomNavigation = (AHBottomNavigation) findViewById(R.id.bottom_navigation);
        bottomNavigation.setBehaviorTranslationEnabled(false);
        bottomNavigation.setTitleState(AHBottomNavigation.TitleState.ALWAYS_SHOW);
        bottomNavigation.setDefaultBackgroundColor(ContextCompat.getColor(this, R.color.corCinzaEscuroBarra));
        bottomNavigation.setDefaultBackgroundResource(R.drawable.background_bottom_bar);
        bottomNavigation.setAccentColor(ContextCompat.getColor(this, R.color.vermelhoMedio));
        bottomNavigation.setInactiveColor(ContextCompat.getColor(this, R.color.corCinzaLinha));
        // Tabs are built from the bottom_navigation_main menu resource, and their order defines
        // the positions used by setCurrentItem and onTabSelected.
        AHBottomNavigationAdapter navigationAdapter = new AHBottomNavigationAdapter(this, R.menu.bottom_navigation_main);
        navigationAdapter.setupWithBottomNavigation(bottomNavigation);
        bottomNavigation.setOnTabSelectedListener(this);

        // Header texts set here are replaced just below by the stored user's name and email, while
        // tvVeiculo keeps the no-vehicle text until atualizarMenu runs.
        TextView tvUsuario = (TextView) navigationView.getHeaderView(0).findViewById(R.id.tv_usuario);
        tvUsuario.setText("Nome Exemplo");
        TextView tvEmail = (TextView) navigationView.getHeaderView(0).findViewById(R.id.tv_email);
        tvEmail.setText("usuario@app.example");
        tvVeiculo = (TextView) navigationView.getHeaderView(0).findViewById(R.id.tv_veiculo);
        tvVeiculo.setText(getString(R.string.msg_sem_veiculo));

        // The result is dereferenced without a check, so a stored user must exist when this screen
        // opens.
        Usuario usuario = UsuarioRepository.obterUsuario();
        tvUsuario.setText(usuario.getNome());
        tvEmail.setText(usuario.getEmail());

        // The Firebase token may be null or empty, and only a non-empty token is saved locally and
        // sent to the server.
        String token = FirebaseInstanceId.getInstance().getToken();
        if(!TextUtils.isEmpty(token)) {
            usuario.setPush(token);
            UsuarioRepository.salvar(usuario);
            // All callbacks are empty, so the server update's outcome does not affect the screen;
            // the local copy already holds the token.
            UsuarioService.atualizarPush(usuario,
                    (Usuario sucesso) -> {
                        // executado em caso de sucesso
                    },
                    (Mensagem erro) -> {
                        // executado em caso de um erro conhecido
                    },
                    (Throwable falha) -> {
                        // executado em caso de falha
                    },
                    () -> {
                        // executado em qualquer caso
                    });
        }
    }

    /**
     * With no extras, Direcao2Fragment opens on tab 0. Extras whose MyFirebaseMsgService flag is
     * true open AlertasFragment on tab 2, and extras without that flag open nothing.
     */
    private void abrirFragmentInicial(){
        Bundle bundle = getIntent().getExtras();

        if(bundle == null) {
            Direcao2Fragment frag = Direcao2Fragment.newInstance();
            abrirFragment(frag);

            selecionarAba(frag);
        } else{
            // Quando a notificação é recebida
            boolean abrirAlerta = bundle.getBoolean("MyFirebaseMsgService");
            if(abrirAlerta){
                abrirFragment(AlertasFragment.newInstance());
                // The new instance is passed only for its type, which selecionarAba checks; the
                // call is posted 200 ms later, on top of selecionarAba's own 100 ms delay.
                new Handler().postDelayed(() -> selecionarAba(AlertasFragment.newInstance()), 200);
            }
        }
    }

    /**
     * Replaces the container's fragment with a fade but skips the back stack, so with an empty
     * stack Back leaves the screen instead of restoring the previous fragment.
     */
    @Override
    public void abrirFragment(Fragment fragment) {
        FragmentManager fm = getSupportFragmentManager();
        FragmentTransaction ft = fm.beginTransaction();
        ft.setCustomAnimations(R.anim.fadein, R.anim.fadeout);
        ft.replace(R.id.frame_container, fragment);
        ft.commit();
    }
    /**
     * Same replace as abrirFragment but recorded on the back stack, so fecharFragments can pop it
     * later.
     */
    @Override
    public void abrirFragmentPilha(Fragment fragment) {
        FragmentManager fm = getSupportFragmentManager();
        FragmentTransaction ft = fm.beginTransaction();
        ft.setCustomAnimations(R.anim.fadein, R.anim.fadeout);
        ft.replace(R.id.frame_container, fragment);
        ft.addToBackStack(null);
        ft.commit();
    }
    /**
     * Runs when the last stacked fragment is popped: it hides the keyboard and checks the first
     * drawer item.
     */
    @Override
    public void voltarParaInicio() {
        fecharTeclado();
        navigationView.getMenu().getItem(0).setChecked(true);
    }
    /**
     * A null vehicle shows the no-vehicle-selected text; otherwise the line reads brand, model and
     * year joined by " | ".
     */
    @Override
    public void atualizarMenu(Veiculo veiculo) {
        if(veiculo == null) {
            tvVeiculo.setText(R.string.msg_sem_veiculo_selecionado);
        } else{
            tvVeiculo.setText(veiculo.getModelo().getMarcas().getNome() + " | " + veiculo.getModelo().getNome() + " | " + veiculo.getAno());
        }
    }

    @Override
    public void atualizarBarra(int indice) {
        // After 800 ms, highlights position 4 and closes the drawer.
        new Handler().postDelayed(() -> {bottomNavigation.setCurrentItem(4); drawer.closeDrawers();}, 800);
    }

    /**
     * Highlights the tab matching the fragment's type after 100 ms; any other type, or null,
     * leaves the bar unchanged.
     */
    private void selecionarAba(Fragment fragment){
        new Handler().postDelayed(() -> {
            if(fragment instanceof Direcao2Fragment)
                bottomNavigation.setCurrentItem(0);
            if(fragment instanceof RevendasFragment)
                bottomNavigation.setCurrentItem(1);
            if(fragment instanceof AlertasFragment)
                bottomNavigation.setCurrentItem(2);
            if(fragment instanceof ConfiguracaoFragment)
                bottomNavigation.setCurrentItem(3);
        }, 100);
    }

    /**
     * The vehicle item opens GerenciarVeiculoFragment and, 800 ms later, highlights position 4 and
     * closes the drawer again, while the exit item logs out. The drawer closes right away for
     * every item, and returning true marks the item as selected.
     */
    @Override
    public boolean onNavigationItemSelected(@NonNull MenuItem item) {
        switch (item.getItemId()) {
            case R.id.nav_veiculo:
                abrirFragment(GerenciarVeiculoFragment.newInstance());
                new Handler().postDelayed(() -> {bottomNavigation.setCurrentItem(4); drawer.closeDrawers();}, 800);
                break;
            case R.id.nav_sair:
                sair();
                break;
            default:
                break;
        }
        drawer.closeDrawers();
        return true;
    }

    /**
     * Logs out of Facebook locally; if a token is still present, it also asks the Graph API to
     * delete the app's permissions and logs out again when the reply arrives.
     */
    private void sair() {
        LoginManager.getInstance().logOut();
        if (AccessToken.getCurrentAccessToken() != null) {
            new GraphRequest(
                    AccessToken.getCurrentAccessToken(),
                    "/me/permissions/",
                    null,
                    HttpMethod.DELETE,
                    response -> LoginManager.getInstance().logOut()
            ).executeAsync();
        }

        // Local data is cleared before OpcaoActivity starts, and finishAffinity closes this
        // activity and those below it in the task, so Back cannot return to them.
        SistemaRepository.limparSistema();
        Intent iSair = new Intent(this, OpcaoActivity.class);
        startActivity(iSair);
        finishAffinity();
    }

    @Override
    public boolean onTabSelected(int position, boolean wasSelected) {
        // The fragment shown in frame_container, null while none is shown.
        Fragment fragment = getSupportFragmentManager().findFragmentById(R.id.frame_container);

        // Each tab opens its fragment only when the bar's current item differs from the tapped
        // position and the container does not already hold that fragment type, so repeated taps do
        // not rebuild it.
        if (position == 0 && bottomNavigation.getCurrentItem() != 0 && !(fragment instanceof Direcao2Fragment)) {
            abrirFragment(Direcao2Fragment.newInstance());
        }
        if (position == 1 && bottomNavigation.getCurrentItem() != 1 && !(fragment instanceof RevendasFragment)) {
            abrirFragment(RevendasFragment.newInstance());
        }
        if (position == 2 && bottomNavigation.getCurrentItem() != 2 && !(fragment instanceof AlertasFragment)) {
            abrirFragment(AlertasFragment.newInstance());
        }
        if (position == 3 && bottomNavigation.getCurrentItem() != 3 && !(fragment instanceof ConfiguracaoFragment)) {
            abrirFragment(ConfiguracaoFragment.newInstance());
        }
        // Position 4 opens the drawer without changing content, and selecionarAba moves the
        // highlight back to the tab of the fragment still shown.
        if (position == 4) {
            drawer.openDrawer(GravityCompat.END);
            selecionarAba(fragment);
        }
        return true;
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    public void onBackPressed() {
        if (drawer.isDrawerOpen(GravityCompat.END)) {
            drawer.closeDrawer(GravityCompat.END);
        } else {
            // The activity's default back handling runs only when no stacked fragment was popped.
            boolean voltar = fecharFragments();
            if(voltar) {
                fecharTeclado();
                super.onBackPressed();
            }
        }
    }
    /**
     * Returns true only when the back stack is empty. Otherwise it pops one entry and returns
     * false: with 2 entries it pops to 1, and with 1 entry it pops to 0 and calls
     * voltarParaInicio.
     */
    private boolean fecharFragments() {
        boolean retorno = true;
        int quantidadeFragment = getSupportFragmentManager().getBackStackEntryCount();
        if (quantidadeFragment != 0) {
            retorno = false;
            if(quantidadeFragment > 0){
                getSupportFragmentManager().popBackStack();
            }
            if (quantidadeFragment == 1){
                voltarParaInicio();
            }
        }
        return retorno;
    }
    /**
     * Hides the soft keyboard using the window token of the content root view.
     */
    private void fecharTeclado() {
        InputMethodManager imm = (InputMethodManager) getSystemService(Activity.INPUT_METHOD_SERVICE);
        imm.hideSoftInputFromWindow(this.findViewById(android.R.id.content).getWindowToken(), 0);
    }
}
