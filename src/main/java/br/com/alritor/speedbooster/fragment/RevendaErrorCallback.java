/*
 * Turns a web service error reply for the resale list into a call to
 * RevendasFragment.mostrarErroRevenda, keeping the fragment given to create so the reply reaches
 * the screen that asked for it.
 */
package br.com.alritor.speedbooster.fragment;

import br.com.alritor.speedbooster.model.Mensagem;
import br.com.alritor.speedbooster.service.WebServiceInterface;

final class RevendaErrorCallback implements WebServiceInterface.OnError<Mensagem> {
    /**
     * Set once at construction and passed to the static handler each time an error arrives.
     */
    private final RevendasFragment fragment;

    private RevendaErrorCallback(final RevendasFragment fragment) {
        this.fragment = fragment;
    }

    /**
     * Factory returning the callback typed as the service interface, so callers never see this
     * class.
     */
    public static WebServiceInterface.OnError<Mensagem> create(final RevendasFragment fragment) {
        return new RevendaErrorCallback(fragment);
    }

    @Override
    public void onError(final Mensagem error) {
        RevendasFragment.mostrarErroRevenda(fragment, error);
    }
}
