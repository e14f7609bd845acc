package it.belmedor.xtro;

import er.extensions.ERXFrameworkPrincipal;

/**
 * Framework principal of the Xtro framework, which XTEOMySQL requires.
 */
public class Xtro extends ERXFrameworkPrincipal {

    /**
     * Registers the shared instance as soon as the class loads.
     */
    static
    {
        setUpFrameworkPrincipalClass(Xtro.class);
    }
}
