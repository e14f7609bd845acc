// Stand-in for Project Wonder's ERXExtensions principal, which has nothing to do here.
package er.extensions;

public class ERXExtensions extends ERXFrameworkPrincipal {
    static {
        setUpFrameworkPrincipalClass(ERXExtensions.class);
    }
}
