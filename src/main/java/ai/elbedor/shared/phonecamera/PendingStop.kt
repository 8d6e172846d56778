package ai.elbedor.shared.phonecamera

import kotlinx.coroutines.Job

/** A pending stop for [camera] together with its [broadcasts]. */
internal class PendingStop(val camera: PhoneCamera, val broadcasts: List<Job>)
