/*
 * Lists vehicles as one text line each, built from the model name, the brand name and the year. A
 * tap on a row is reported to the OnItemClickListener given at construction.
 */
package br.com.alritor.speedbooster.adapter;

import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;

import br.com.alritor.speedbooster.R;
import br.com.alritor.speedbooster.model.Veiculo;

import java.util.List;

public class VeiculoAdapter extends RecyclerView.Adapter<VeiculoAdapter.ViewHolder> {

    private List<Veiculo> itens;
    private OnItemClickListener listener;

    public interface OnItemClickListener {
        void onClick(Veiculo item);
    }

    public VeiculoAdapter(List<Veiculo> lista, OnItemClickListener listener) {
        this.itens = lista;
        this.listener = listener;
    }

    @Override
    public VeiculoAdapter.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View v = LayoutInflater.from(parent.getContext()).inflate(R.layout.item_veiculo, parent,false);
        return new VeiculoAdapter.ViewHolder(v);
    }

    @Override
    public void onBindViewHolder(ViewHolder holder, int position) {
        holder.bind(this.itens.get(position), position);
    }

    @Override
    public int getItemCount() {
        // A null list counts as empty, so no rows are shown.
        return this.itens == null? 0 : this.itens.size();
    }

    class ViewHolder extends RecyclerView.ViewHolder {
        private TextView tvVeiculo;
        private LinearLayout linearLayout;

        ViewHolder(View itemView) {
            super(itemView);
            this.tvVeiculo = (TextView)itemView.findViewById(R.id.tv_veiculo);
            this.linearLayout = (LinearLayout)itemView.findViewById(R.id.ll_item_veiculo);
        }

        void bind(final Veiculo item, int position) {
            // The brand is reached through the vehicle's model. Only the name strings get the
            // empty fallback.
            String marca = item.getModelo().getMarcas().getNome();
            if (marca == null) {
                marca = "";
            }
            String modelo = item.getModelo().getNome();
            if (modelo == null) {
                modelo = "";
            }

            String ano = item.getAno();
            if (ano == null){
               ano = "";
            }

            // The order is model, brand, year. A missing part leaves its slot empty but keeps the
            // separators, so model M1 with no brand and year 10 gives "M1 -  - 10".
            String veiculo = modelo+" - "+marca+" - "+ano;
            this.tvVeiculo.setText(veiculo);

            // Set again on every bind, so a recycled row reports the vehicle it now shows.
            linearLayout.setOnClickListener(view -> {
                listener.onClick(item);
            });



        }
    }
}
