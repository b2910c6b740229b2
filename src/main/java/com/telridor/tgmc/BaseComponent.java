/*
 * Gives a component a back reference to its Container, set by Container.add; a component that is
 * never added keeps null.
 */
package com.telridor.tgmc;

/**
 * Base for components that need to reach the {@link Container} holding them.
 */
public abstract class BaseComponent {
    private Container container;

    /** Returns the container this component was added to, or null before it is added. */
    public Container getContainer() {
        return container;
    }

    // Called by Container.add.
    void setContainer(Container container) {
        this.container = container;
    }
}
