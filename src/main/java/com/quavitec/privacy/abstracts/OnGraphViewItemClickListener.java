package com.quavitec.privacy.abstracts;

import com.quavitec.privacy.models.containers.RMAppBasedGraphFilter;

/**
 * Choices in the live view graph filter panel: a time range by its position, or an app.
 */
public interface OnGraphViewItemClickListener {
    void onItemClick(int position);

    void onItemClick(RMAppBasedGraphFilter rmAppBasedGraphFilter);
}
