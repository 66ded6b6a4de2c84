/*
 * Hears ServerRequestTask's start, its decision (which may be null), or its failure.
 */
package c1x.lib.adhive.dao.interfaces;

import c1x.lib.adhive.dao.AdResponse;

public interface ServerRequestListener {

    void onAdFetching();

    void onSuccess(AdResponse adResponse);

    void onFaliure();
}
