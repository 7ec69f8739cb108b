/*
 * Shows a row of brands, each with a name and an image that Glide loads from the server into the
 * row's ImageView. bind() builds the image address from a base prefix that a system property can
 * replace, followed by the brand's own image path.
 */
package br.com.alritor.speedbooster.adapter;

import android.content.Context;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import br.com.alritor.speedbooster.R;
import br.com.alritor.speedbooster.model.Marca;
import br.com.alritor.speedbooster.service.WebService;

import com.bumptech.glide.Glide;
import com.bumptech.glide.load.engine.DiskCacheStrategy;

import java.util.List;

public class ItemSliderAdapter extends RecyclerView.Adapter<ItemSliderAdapter.ViewHolder> {

    private List<Marca> itens;
    /**
     * Used as the Glide request context, so image loads follow the lifecycle of whatever context
     * the caller passes.
     */
    Context context;
    /**
     * Base prefix for brand images; the server address setting (WebService.PROPRIEDADE_URL)
     * overrides it, as for the requests. Each item's getImagem() value is appended as is, so it
     * is expected to be a path relative to this prefix.
     */
    private static final String image_path = WebService.URL_PADRAO;

    public ItemSliderAdapter(List<Marca> lista, Context context) {
        this.context = context;
        this.itens = lista;
    }

    @Override
    public ItemSliderAdapter.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View v = LayoutInflater.from(parent.getContext()).inflate(R.layout.item_slider, parent,false);
        return new ItemSliderAdapter.ViewHolder(v);
    }

    @Override
    public void onBindViewHolder(ViewHolder holder, int position) {
        holder.bind(this.itens.get(position), position);
    }

    @Override
    public int getItemCount() {
        return this.itens.size();
    }

    class ViewHolder extends RecyclerView.ViewHolder {
        private ImageView ivCarro;
        private TextView tvMarca;

        ViewHolder(View itemView) {
            super(itemView);
            this.ivCarro = (ImageView)itemView.findViewById(R.id.iv_carro);
            this.tvMarca = (TextView)itemView.findViewById(R.id.tv_marca);
        }

        void bind(final Marca item, int position) {

            // The property is read on each bind, so a change applies to rows bound afterwards. No
            // separator is added between the parts: a base ending in a slash plus img/a.png gives
            // that base followed directly by img/a.png. DiskCacheStrategy.ALL keeps both the
            // downloaded file and the cropped result on disk. The car icon shows while loading,
            // and dontAnimate drops the fade, so a recycled row swaps images at once.
            Glide
                    .with(ItemSliderAdapter.this.context)
                    .load(System.getProperty(WebService.PROPRIEDADE_URL, image_path)+item.getImagem())
                    .diskCacheStrategy(DiskCacheStrategy.ALL)
                    .centerCrop()
                    .placeholder(R.drawable.ic_car)
                    .dontAnimate()
                    .into(this.ivCarro);

            this.tvMarca.setText(item.getNome());


        }
    }
}
