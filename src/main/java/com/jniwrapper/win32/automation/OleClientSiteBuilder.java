/*
 * Creates client sites by reflection from a configurable class and keeps the most recent one for
 * the container's helper to read.
 */
package com.jniwrapper.win32.automation;

/**
 * Makes the client sites of one container, of the class set with a(Class).
 */
public class OleClientSiteBuilder
{
    private final OleContainer          container;
    private Class                       siteClass = OleClientSiteImpl.class;
    /**
     * Volatile because i() is read from other threads while createInstance replaces the site on
     * the loop thread.
     */
    private volatile OleClientSiteImpl  site;

    OleClientSiteBuilder(OleContainer container)
    {
        this.container = container;
    }

    /** Sets the class of the sites to create: OleClientSiteImpl or a subclass of it. */
    public void a(Class siteClass)
    {
        // Only later createInstance calls use the new class; an existing site is kept as it is.
        this.siteClass = siteClass;
    }

    /** @return the current client site, or null */
    public OleClientSiteImpl i()
    {
        return site;
    }

    OleClientSiteImpl createInstance() throws Exception
    {
        // getConstructor finds only a public constructor taking an OleContainer, so the class must
        // declare one. A non-static inner class would not qualify. Reflection failures propagate
        // to the caller.
        site = (OleClientSiteImpl)siteClass.getConstructor(new Class[]{OleContainer.class})
            .newInstance(new Object[]{container});
        return site;
    }
}
