/*
 * Loads the default schema for tests that run in the same JVM. It sets the repository property
 * only when it is unset, and parses the schema MOF only when root/reflection does not exist yet,
 * so repeated calls cost nothing. synchronized stops concurrent callers from loading it twice, and
 * a failed parse throws IllegalStateException.
 */
package com.talranix.cxws.mofcompiler;

import com.talranix.cxws.CxNamespace;
import com.talranix.cxws.providers.repository.RepositoryProvider;

import java.io.File;
import java.net.URL;

/**
 * Loads the server's default schema once per JVM, the way BaseMain does. Repository-backed
 * providers need a repository root: repositoryRoot is used when none is set yet.
 */
public class DefaultSchema {
    public static final String RESOURCE = "mof/cxws/cxws-generic.mof";

    public static synchronized void load(File repositoryRoot) {
        // Only the first call's root takes effect; later calls with another folder keep the
        // property already set.
        if (System.getProperty(RepositoryProvider.REPOSITORY_PROPERTY) == null) {
            System.setProperty(RepositoryProvider.REPOSITORY_PROPERTY, repositoryRoot.getPath());
        }
        // The presence of root/reflection is taken as the sign that the schema is already loaded.
        if (CxNamespace.getExistingNamespaceOrNull("root/reflection") == null) {
            URL url = DefaultSchema.class.getClassLoader().getResource(RESOURCE);
            if (!MofParser.parse(url, MofParser.NOISE_FATAL_ONLY)) {
                throw new IllegalStateException("The default schema does not load");
            }
        }
    }
}
