package com.garletra.uaf.ver0100.types;

import com.dorrotro.android.client.asm.api.uaf.json.Version;

/**
 * One entry of a trusted facets list: the FacetIDs trusted for one UAF version.
 */
public class TrustedFacets {
    public Version version;
    public String[] ids;
}
