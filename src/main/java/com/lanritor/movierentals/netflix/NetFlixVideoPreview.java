/*
 * NetFlix trailers: built from a title, they carry the service id "netflix"; rebuilt from
 * properties, they keep whatever serviceId was saved.
 */
package com.lanritor.movierentals.netflix;

import com.lanritor.movierentals.MovieItem;
import com.lanritor.movierentals.VideoPreview;

import java.util.Properties;

public class NetFlixVideoPreview extends VideoPreview {

  public NetFlixVideoPreview(MovieItem item, String url) {
    super("netflix", item, url);
  }

  public NetFlixVideoPreview(Properties props) {
    super(props);
  }
}
