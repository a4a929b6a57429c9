// Small working replacement for BJProgressCallback of the com.baijiahulian.common networkv2 library, which no
// registry serves; written from its callers.
package com.baijiahulian.common.networkv2;

public interface BJProgressCallback<T> {
    void onResponse(T response);

    void onFailure(HttpException e);
}
