/*
 * Slide animations for navigation screen changes, all sharing one 350 ms tween. A push moves both
 * screens toward the start edge and a pop moves them toward the end edge. The new screen on a push
 * and the leaving screen on a pop travel their full width.
 */
package ai.elbedor.app.ui.navigation

import androidx.compose.animation.AnimatedContentTransitionScope
import androidx.compose.animation.EnterTransition
import androidx.compose.animation.ExitTransition
import androidx.compose.animation.core.tween
import androidx.navigation.NavBackStackEntry

/** Inner-screen push/pop slide animations. */
private const val PUSH_DURATION_MS = 350

fun AnimatedContentTransitionScope<NavBackStackEntry>.pushEnter(): EnterTransition =
    slideIntoContainer(AnimatedContentTransitionScope.SlideDirection.Start, tween(PUSH_DURATION_MS))

/**
 * The lambda maps the full width to the covered screen's offset, so it moves only a third of its
 * width: 900 px gives 300 px.
 */
fun AnimatedContentTransitionScope<NavBackStackEntry>.pushExit(): ExitTransition =
    slideOutOfContainer(AnimatedContentTransitionScope.SlideDirection.Start, tween(PUSH_DURATION_MS)) { it / 3 }

/**
 * The returning screen starts one third of its width away, which mirrors the offset from pushExit.
 */
fun AnimatedContentTransitionScope<NavBackStackEntry>.popEnter(): EnterTransition =
    slideIntoContainer(AnimatedContentTransitionScope.SlideDirection.End, tween(PUSH_DURATION_MS)) { it / 3 }

fun AnimatedContentTransitionScope<NavBackStackEntry>.popExit(): ExitTransition =
    slideOutOfContainer(AnimatedContentTransitionScope.SlideDirection.End, tween(PUSH_DURATION_MS))
