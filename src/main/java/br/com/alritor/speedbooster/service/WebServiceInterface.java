/*
 * Generic single-method callbacks that the service methods call with a result, an error, a
 * Throwable, or at the end.
 */
package br.com.alritor.speedbooster.service;

public interface WebServiceInterface {

    interface OnSuccess<T> {
        void onSuccess(T valor);
    }

    interface OnError<T> {
        void onError(T valor);
    }

    interface OnFailure<T> {
        void onFailure(T valor);
    }

    interface OnFinally {
        void onFinally();
    }

}
