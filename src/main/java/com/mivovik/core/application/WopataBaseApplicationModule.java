/*
 * Roboguice module whose configure adds no bindings of its own.
 */
package com.mivovik.core.application;

import roboguice.config.AbstractAndroidModule;

public class WopataBaseApplicationModule extends AbstractAndroidModule
{
    @Override
    protected void configure()
    {

    }

}
