package com.tivo.hme.interfaces;

import java.awt.Dimension;

/** Stand-in for the TiVo HME SDK's context: what an application learns of the host it runs on. */
public interface IContext {

    /** The host's display: 640x480, or 1280x720 for an HD one. */
    Dimension getDisplaySize();
}
