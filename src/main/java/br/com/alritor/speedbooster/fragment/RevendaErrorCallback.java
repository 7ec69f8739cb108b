package br.com.alritor.speedbooster.fragment;

import br.com.alritor.speedbooster.model.Mensagem;
import br.com.alritor.speedbooster.service.WebServiceInterface;

/**
 * Forwards service errors to the fragment as a toast of the returned Mensagem text.
 */
final class RevendaErrorCallback implements WebServiceInterface.OnError {
    private final RevendasFragment fragment;

    private RevendaErrorCallback(final RevendasFragment fragment) {
        this.fragment = fragment;
    }

    public static WebServiceInterface.OnError create(final RevendasFragment fragment) {
        return new RevendaErrorCallback(fragment);
    }

    @Override
    public void onError(final Object error) {
        // Any error object that is not a Mensagem makes this cast throw.
        RevendasFragment.mostrarErroRevenda(fragment, (Mensagem) error);
    }
}
