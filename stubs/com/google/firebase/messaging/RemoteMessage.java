package com.google.firebase.messaging;

/**
 * Stand-in for Firebase's RemoteMessage (the push service can't be reached here): a push message
 * with its notification part. The host makes one from a title and a body.
 */
public class RemoteMessage {

    private final Notification notification;

    public RemoteMessage(String titulo, String corpo) {
        notification = new Notification(titulo, corpo);
    }

    public Notification getNotification() {
        return notification;
    }

    public static class Notification {

        private final String titulo;
        private final String corpo;

        Notification(String titulo, String corpo) {
            this.titulo = titulo;
            this.corpo = corpo;
        }

        public String getTitle() {
            return titulo;
        }

        public String getBody() {
            return corpo;
        }
    }
}
