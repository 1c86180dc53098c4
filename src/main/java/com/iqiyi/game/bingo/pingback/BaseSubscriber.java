/*
 * Subclasses implement onNext and the typed onError. Every RxJava error is first converted by
 * ExceptionHandle.handleException, and completion does nothing.
 */
package com.iqiyi.game.bingo.pingback;

import rx.Subscriber;

/**
 * Hands every failure to onError as the ResponeThrowable that ExceptionHandle makes of it.
 */
public abstract class BaseSubscriber<T> extends Subscriber<T> {

    public abstract void onError(ExceptionHandle.ResponeThrowable e);

    @Override
    public void onError(Throwable e) {
        onError(ExceptionHandle.handleException(e));
    }

    @Override
    public void onCompleted() {
    }
}
