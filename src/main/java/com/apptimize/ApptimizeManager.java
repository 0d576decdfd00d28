package com.apptimize;
class ApptimizeManager { ApptimizeManager(android.app.Application a, ClassLoader l) {} }
