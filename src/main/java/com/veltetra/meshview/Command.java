/*
 * Single-method callback interface; implementations put the action to run in Run().
 */
package com.veltetra.meshview;

public interface Command {
    void Run();
}
