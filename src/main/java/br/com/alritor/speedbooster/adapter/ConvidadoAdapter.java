/*
 * Lists Convidado entries by name, each row with a close text that passes its entry to the
 * OnItemClickListener given at construction. What that action does is left to the caller.
 */
package br.com.alritor.speedbooster.adapter;

import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import br.com.alritor.speedbooster.R;
import br.com.alritor.speedbooster.model.Convidado;

import java.util.List;

public class ConvidadoAdapter extends RecyclerView.Adapter<ConvidadoAdapter.ViewHolder> {

    private List<Convidado> itens;
    private OnItemClickListener listener;

    public interface OnItemClickListener {
        void onClick(Convidado item);
    }

    public ConvidadoAdapter(List<Convidado> lista, OnItemClickListener listener) {
        this.itens = lista;
        this.listener = listener;
    }

    @Override
    public ConvidadoAdapter.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View v = LayoutInflater.from(parent.getContext()).inflate(R.layout.item_lista_convidado, parent,false);
        return new ConvidadoAdapter.ViewHolder(v);
    }

    @Override
    public void onBindViewHolder(ViewHolder holder, int position) {
        holder.bind(this.itens.get(position), position);
    }

    @Override
    public int getItemCount() {
        // A null list counts as empty, so the view shows no rows instead of failing on size().
        return this.itens == null? 0 : this.itens.size();
    }

    class ViewHolder extends RecyclerView.ViewHolder {
        private TextView tvNome,tvFechar;


        ViewHolder(View itemView) {
            super(itemView);
            this.tvNome = (TextView)itemView.findViewById(R.id.tv_nome);
            this.tvFechar = (TextView)itemView.findViewById(R.id.tv_fechar);
        }

        void bind(final Convidado item, int position) {
            // The name comes from the nested object returned by getConvidado(), not from the entry
            // itself.
            this.tvNome.setText(item.getConvidado().getNome());
            // Set again on every bind, so a recycled row reports the entry it now shows rather
            // than the one it was first bound to.
            tvFechar.setOnClickListener(view -> {
                listener.onClick(item);
            });
        }
    }
}
