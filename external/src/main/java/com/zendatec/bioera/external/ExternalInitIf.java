package com.zendatec.bioera.external;

import java.io.IOException;

/**
 * The life cycle that the host program drives: init once, then start, pause, resume, reinit and
 * stop as the design runs, and destroy at the end.
 */
public interface ExternalInitIf
{
  void init() throws IOException;

  void start();

  void stop();

  void pause() throws IOException;

  void reinit() throws IOException;

  void resume() throws IOException;

  void destroy();
}
