/*
 * Blockbuster trailers: built from a title, they carry the service id "blockbuster"; rebuilt from
 * saved properties, they keep the stored serviceId.
 */
package com.lanritor.movierentals.blockbuster;

import com.lanritor.movierentals.MovieItem;
import com.lanritor.movierentals.VideoPreview;

import java.util.Properties;

public class BlockbusterVideoPreview extends VideoPreview {

    public BlockbusterVideoPreview(MovieItem item, String url) {
        super("blockbuster", item, url);
    }

    public BlockbusterVideoPreview(Properties props) {
        super(props);
    }
}
