/*
 * Turns a transport failure from the resale request into a call to
 * RevendasFragment.mostrarFalhaRevenda, keeping the fragment given to create so the message is
 * shown on that screen.
 */
package br.com.alritor.speedbooster.fragment;

import br.com.alritor.speedbooster.service.WebServiceInterface;

final class RevendaFailureCallback implements WebServiceInterface.OnFailure<Throwable> {
    private final RevendasFragment fragment;

    private RevendaFailureCallback(final RevendasFragment fragment) {
        this.fragment = fragment;
    }

    /**
     * Factory returning the callback typed as the service interface.
     */
    public static WebServiceInterface.OnFailure<Throwable> create(final RevendasFragment fragment) {
        return new RevendaFailureCallback(fragment);
    }

    @Override
    public void onFailure(Throwable error) {
        RevendasFragment.mostrarFalhaRevenda(fragment, error);
    }
}
