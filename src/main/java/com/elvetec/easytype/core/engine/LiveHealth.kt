/*
 * Lists the health states of the live recognition link.
 */
package com.elvetec.easytype.core.engine

enum class LiveHealth { CONNECTING, HEALTHY, DEGRADED, RECOVERING, PAUSED, STOPPED }
