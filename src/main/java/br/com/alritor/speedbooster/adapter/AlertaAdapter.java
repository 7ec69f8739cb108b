/*
 * Shows a list of Alerta objects as rows with a title, a message and a date, where each row opens
 * to show up to ten message lines or closes to one. The open state is kept in each Alerta through
 * getSetaCima() and setSetaCima(), not in the row. bind() first applies that state to a recycled
 * row, and the click handler then calls setSetaCima() and animates the arrow to match the flag.
 */
package br.com.alritor.speedbooster.adapter;

import android.content.Context;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import br.com.alritor.speedbooster.R;
import br.com.alritor.speedbooster.model.Alerta;

import java.util.List;

import org.joda.time.DateTime;

public class AlertaAdapter extends RecyclerView.Adapter<AlertaAdapter.ViewHolder> {

    /**
     * Held by reference, so getItemCount and onBindViewHolder always follow the list's current
     * contents.
     */
    private List<Alerta> alertas;
    private LayoutInflater inflater;
    private Animation animation;
    private Context context;
    private final OnAlertaItemClick<Alerta> listener;

    public interface OnAlertaItemClick<T> {
        void onAlertaItemClick(T item);
    }

    public AlertaAdapter(Context context, List<Alerta> alertas, OnAlertaItemClick<Alerta> listener) {
        this.alertas = alertas;
        this.inflater = LayoutInflater.from(context);
        this.animation = AnimationUtils.loadAnimation(context, R.anim.rotate);
        this.context = context;
        this.listener = listener;
    }

    @Override
    public ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View v = LayoutInflater.from(this.context).inflate(R.layout.item_lista_alerta, parent, false);
        return new ViewHolder(v);
    }

    @Override
    public void onBindViewHolder(ViewHolder holder, int position) {
        holder.bind(this.alertas.get(position), listener, position);

    }

    @Override
    public int getItemCount() {
        return this.alertas.size();
    }

    class ViewHolder extends RecyclerView.ViewHolder {
        TextView tvTitulo;
        ImageView ivSetaBaixo;
        TextView tvData;
        TextView tvMensagem;
        RelativeLayout rl;

        public ViewHolder(View itemView) {
            super(itemView);
            this.tvTitulo = (TextView) itemView.findViewById(R.id.tv_titulo);
            this.ivSetaBaixo = (ImageView) itemView.findViewById(R.id.iv_seta_baixo);
            this.tvData = (TextView) itemView.findViewById(R.id.tv_data);
            this.tvMensagem = (TextView) itemView.findViewById(R.id.tv_mensagem);
            this.rl = (RelativeLayout) itemView.findViewById(R.id.rl_item_alerta);
        }

        void bind(final Alerta item, final OnAlertaItemClick<Alerta> listener, final int position) {
            this.tvTitulo.setText(item.getTitulo());
            this.tvMensagem.setText(item.getMensagem());
            // Joda-Time formats the date as day, month and four-digit year, with day and month
            // padded to two digits.
            this.tvData.setText(new DateTime(item.getData()).toString("dd/MM/yyyy"));
            // A recycled row shows this alert's own open or closed state, not the last one's.
            this.tvMensagem.setMaxLines(item.getSetaCima() ? 10 : 1);
            // 180 degrees points the arrow up for an open alert, and 0 leaves it as drawn.
            this.ivSetaBaixo.setRotation(item.getSetaCima() ? 180 : 0);

            // Set again on every bind, so a recycled row toggles the alert it now shows, which is
            // captured as the final item.
            itemView.setOnClickListener(view -> {
                item.setSetaCima();

                // Both checks read the flag after setSetaCima() has run, so they act on its new
                // value, and exactly one of the two branches runs.
                if (item.getSetaCima()) {
                    ivSetaBaixo.animate().rotation(180).setDuration(500).start();
                    tvMensagem.setMaxLines(10);
                }

                if (!item.getSetaCima()) {
                    // 360 looks the same as the 0 that bind() sets, and from 180 the arrow keeps
                    // turning in the same direction instead of turning back.
                    ivSetaBaixo.animate().rotation(360).setDuration(500).start();
                    tvMensagem.setMaxLines(1);
                }

            });

        }

    }
}
