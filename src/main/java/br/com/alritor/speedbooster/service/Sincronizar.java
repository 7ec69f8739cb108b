/*
 * Reconciles local repositories with remote services: it pushes offline deletions and records,
 * pulls the user's own and invited vehicles, fetches invitations and sends the device language.
 * Every method is static and passes callbacks to service calls, and the repositories are written
 * inside those callbacks. Most error and failure callbacks are empty, so a failed call leaves
 * local data as it was. sincronizar calls sincronizarVeiculos after issuing its vehicle request,
 * outside that request's callbacks.
 */
package br.com.alritor.speedbooster.service;

import br.com.alritor.speedbooster.interfaces.OnOpcaoAlertaSucesso;
import br.com.alritor.speedbooster.model.Convidado;
import br.com.alritor.speedbooster.model.ConvidadoMockWeb;
import br.com.alritor.speedbooster.model.Usuario;
import br.com.alritor.speedbooster.model.Veiculo;
import br.com.alritor.speedbooster.model.VeiculoWeb;
import br.com.alritor.speedbooster.repository.ConvidadoRepository;
import br.com.alritor.speedbooster.repository.UsuarioRepository;
import br.com.alritor.speedbooster.repository.VeiculoRepository;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

public class Sincronizar {

    public Sincronizar() {
    }

    public static void removerOffline() {
        List<VeiculoWeb> veiculos = VeiculoRepository.veiculosRemovidosOffline();
        // Skips the remote call when nothing was deleted offline; local records are removed only
        // in the success callback, so a failed call keeps them for a later run.
        if(veiculos.size() > 0)
            VeiculoService.removerLista(veiculos, sucesso -> {
                for (VeiculoWeb veiculoWeb : veiculos)
                    VeiculoRepository.remover(VeiculoWeb.converter(veiculoWeb));
            }, erro -> {}, falha -> {}, () -> {});
    }

    public static void sincronizar(String usuario, OnOpcaoAlertaSucesso suc) {
        // The caller's onSucesso is passed as the last callback of this request.
        VeiculoService.obterVeiculoPorUsuario(usuario, sucesso -> {
            for (VeiculoWeb veiculoWeb : sucesso) {
                Veiculo temp = VeiculoWeb.converter(veiculoWeb);
                boolean existe = VeiculoRepository.existeVeiculo(temp);

                // The current flag is set on every converted vehicle, but it is persisted only for
                // vehicles saved in the next step.
                temp.setAtual(true);

                if(!existe) VeiculoRepository.salvar(temp);
                if(existe) VeiculoService.remover(VeiculoWeb.parse(temp), mensagem -> {}, erro -> {}, falha -> {}, () -> {});
            }
        }, erro -> {}, falha -> {}, suc::onSucesso);

        sincronizarVeiculos();
    }

    private static void sincronizarVeiculos() {
        Usuario usuario = UsuarioRepository.obterUsuario();
        ConviteService.obterVeiculos(usuario.getCodapp(), sucesso -> {
            // Clears every invited vehicle before saving the received list, so the local set
            // matches the server; the error callback clears it too.
            VeiculoRepository.removerConvidado();

            for(ConvidadoMockWeb mock : sucesso) {
                Veiculo veiculo = VeiculoWeb.converter(mock.realmGet$veiculo());
                veiculo.setConvidado(true);
                // Records the name and codapp of the user the invitation came from on the vehicle.
                veiculo.setUsuarioHelper(mock.realmGet$usuario().getNome());
                veiculo.setUsuarioIdHelper(mock.realmGet$usuario().getCodapp());

                VeiculoRepository.salvarConvidado(veiculo);
            }
        }, erro -> {
            VeiculoRepository.removerConvidado();
        }, failure -> {
        }, () -> {});
    }

    public static void obterConvidados(String usuario, OnOpcaoAlertaSucesso suc) {
        ConviteService.buscarConvites(usuario, sucesso -> {
            for (ConvidadoMockWeb mock : sucesso) {
                Convidado convidado = new Convidado();
                convidado.setId(mock.realmGet$id());

                // Both null checks let an invitation with no invited user or vehicle still be
                // saved with just its id.
                if(mock.realmGet$usuarioConvidado() != null)
                    convidado.setConvidado(mock.realmGet$usuarioConvidado());

                if(mock.realmGet$veiculo() != null)
                    convidado.setVeiculo(VeiculoWeb.converter(mock.realmGet$veiculo()));

                ConvidadoRepository.salvar(convidado);
            }
        }, erro -> {}, falha -> {}, suc::onSucesso);
    }

    public static void salvarOfflines() {
        Usuario usuario = UsuarioRepository.usuarioOffline();
        Veiculo veiculo = VeiculoRepository.veiculoOffline();

        if(usuario != null)
            UsuarioService.cadastrar(usuario, usuarioSalvo -> {
                // Clearing the offline flag before saving stops this user from being sent again on
                // the next call.
                usuarioSalvo.setOffline(false);
                UsuarioRepository.salvar(usuarioSalvo);
            }, erro -> {}, falha -> {}, () -> {});

        if(veiculo != null)
        {
            List<VeiculoWeb> veiculoWebList = new ArrayList<>();
            // The single offline vehicle is wrapped in a list because cadastrar takes a list.
            veiculoWebList.add(VeiculoWeb.parse(veiculo));

            VeiculoService.cadastrar(veiculoWebList, salvos -> {
                for(VeiculoWeb web : salvos)
                {
                    Veiculo v = VeiculoWeb.converter(web);
                    v.setOffline(false);
                    VeiculoRepository.salvar(v);
                }
            }, erro -> {}, falha -> {}, () -> {});
        }
    }

    public static void salvarIdioma()
    {
        Usuario usuario = UsuarioRepository.obterUsuario();
        if(usuario != null) {
            // Stores the default locale's language code, such as "pt", and saves it locally before
            // the remote update runs.
            usuario.setIdioma(Locale.getDefault().getLanguage());
            UsuarioRepository.salvar(usuario);
            UsuarioService.atualizarIdioma(usuario, us -> {}, erro -> {}, falha -> {}, () -> {});
        }
    }
}
