package com.lanvirix.bookmgr.annotation

/**
 * Marks a handler that needs a logged-in caller whose role may act as [role]; RequireRoleAspect
 * checks it and OpenApiConfig documents it.
 */
@Target(AnnotationTarget.FUNCTION)
@Retention(AnnotationRetention.RUNTIME)
annotation class RequireRole(val role: String)
