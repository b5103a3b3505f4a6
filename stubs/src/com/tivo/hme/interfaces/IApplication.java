package com.tivo.hme.interfaces;

/** Stand-in for the TiVo HME SDK's application interface: what a host calls on an application. */
public interface IApplication {

    /** Gives the application the context of the host it runs on, before it starts. */
    void setContext(IContext context);

    /** Starts the application on the host's display. */
    void start();
}
