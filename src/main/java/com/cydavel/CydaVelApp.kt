/*
 * Declares an Application subclass whose body is empty, adding no behavior.
 */
package com.cydavel

import android.app.Application

class CydaVelApp : Application() {

}
