/*
 * Shapes the generated OpenAPI document: it registers a BearerAuth HTTP bearer scheme, and two
 * per-operation customizers use the RequireRole annotation to attach that scheme and error
 * responses. Every operation gets 400 and 500 entries, while RequireRole operations also get 401
 * and 403, all referencing the ApiResultString schema.
 */
package com.lanvirix.bookmgr.config

import com.lanvirix.bookmgr.annotation.RequireRole
import io.swagger.v3.oas.models.Components
import io.swagger.v3.oas.models.OpenAPI
import io.swagger.v3.oas.models.media.Content
import io.swagger.v3.oas.models.media.MediaType
import io.swagger.v3.oas.models.media.Schema
import io.swagger.v3.oas.models.responses.ApiResponse
import io.swagger.v3.oas.models.security.SecurityRequirement
import io.swagger.v3.oas.models.security.SecurityScheme
import org.springdoc.core.customizers.GlobalOperationCustomizer
import org.springframework.context.annotation.Bean
import org.springframework.context.annotation.Configuration

@Configuration
class OpenApiConfig {

    @Bean
    fun openAPI(): OpenAPI {
        return OpenAPI()
            .components(
                Components().addSecuritySchemes(
                    "BearerAuth",
                    SecurityScheme()
                        .name("Authorization")
                        .type(SecurityScheme.Type.HTTP)
                        .scheme("bearer")
                        .bearerFormat("JWT")
                        .description("JWT token returned by login endpoint")
                )
            )
    }

    @Bean
    fun securityCustomizer(): GlobalOperationCustomizer {
        // Only the handler method is checked for RequireRole, so an annotation placed solely on
        // the controller class adds no security requirement here.
        return GlobalOperationCustomizer { operation, handlerMethod ->
            if (handlerMethod.hasMethodAnnotation(RequireRole::class.java)) {
                operation.addSecurityItem(
                    SecurityRequirement().addList("BearerAuth")
                )
            }
            operation
        }
    }

    @Bean
    fun errorResponseCustomizer(): GlobalOperationCustomizer {
        return GlobalOperationCustomizer { operation, handlerMethod ->
            val isProtected = handlerMethod.hasMethodAnnotation(RequireRole::class.java)
            // These entries are added to the responses springdoc already generated, replacing any
            // existing 400 or 500 entry with the same key.
            operation.responses
                .addApiResponse("400", errorResponse("Bad request — invalid parameters"))
                .addApiResponse("500", errorResponse("Internal server error"))

            if (isProtected) {
                operation.responses
                    .addApiResponse("401", errorResponse("Unauthorized — missing or invalid token"))
                    .addApiResponse("403", errorResponse("Forbidden — insufficient permissions"))
            }
            operation
        }
    }

    private fun errorResponse(description: String): ApiResponse =
        ApiResponse()
            .description(description)
            .content(Content().addMediaType("*/*", MediaType().schema(Schema<Any>().`$ref`("#/components/schemas/ApiResultString"))))
}
