/*
 * Builds the glucose tile from WearGlucoseStore's saved state each time the tile is requested. The
 * tile is a column of two texts, the value and the status line, both drawn in the state's primary
 * color. It is returned in an already completed future. The tile answer and the resources answer
 * report the same version string, and the tile holds no images.
 */
package com.sollano.wear

import androidx.wear.tiles.ColorBuilders
import androidx.wear.tiles.LayoutElementBuilders
import androidx.wear.tiles.RequestBuilders
import androidx.wear.tiles.ResourceBuilders
import androidx.wear.tiles.TileBuilders
import androidx.wear.tiles.TileService
import androidx.wear.tiles.TimelineBuilders
import com.google.common.util.concurrent.Futures
import com.google.common.util.concurrent.ListenableFuture

/**
 * Glucose tile: the current value with its arrow and the main screen's status line, in the
 * state's primary color. WearGlucoseStore.refreshWatchSurfaces asks for a new one on each change.
 */
class AheadGlucoseTileService : TileService() {

    public override fun onTileRequest(
        requestParams: RequestBuilders.TileRequest
    ): ListenableFuture<TileBuilders.Tile> {
        val state = WearGlucoseStore.load(this)
        val style = LayoutElementBuilders.FontStyle.Builder()
            .setColor(ColorBuilders.argb(state.primaryColor()))
            .build()
        // trim drops the trailing space when arrowSymbol is empty, so sgv 112 with no arrow shows
        // "112". Without a reading the tile shows "--".
        val value = if (state.hasReading()) "${state.sgv} ${state.arrowSymbol}".trim() else "--"
        val column = LayoutElementBuilders.Column.Builder()
            .addContent(LayoutElementBuilders.Text.Builder().setText(value).setFontStyle(style).build())
            .addContent(LayoutElementBuilders.Text.Builder().setText(state.statusLine()).setFontStyle(style).build())
            .build()
        // All the work is done synchronously on the calling thread, so the future handed back is
        // already complete.
        return Futures.immediateFuture(
            TileBuilders.Tile.Builder()
                .setResourcesVersion(RESOURCES_VERSION)
                .setTileTimeline(TimelineBuilders.Timeline.fromLayoutElement(column))
                .build()
        )
    }

    public override fun onTileResourcesRequest(
        requestParams: RequestBuilders.ResourcesRequest
    ): ListenableFuture<ResourceBuilders.Resources> =
        Futures.immediateFuture(ResourceBuilders.Resources.Builder().setVersion(RESOURCES_VERSION).build())

    companion object {
        // Both the tile and the resources answer carry this version, so the host pairs the tile
        // with these resources. The two must stay equal.
        private const val RESOURCES_VERSION = "1"
    }
}
