package com.lanvobex.widget.base

import layout.ConstraintSolver
import layout.FastLayoutParams
import layout.TextLayoutParams
import android.content.Context
import android.util.AttributeSet
import android.view.Gravity
import android.view.ViewGroup

/**
 * [FastLayout] that shrinks its flexible (stretchable) children when they don't fit horizontally,
 * solving their anchor constraints and measuring again.
 */
class TransportFastLayout : FastLayout{

	// Preallocated scratch arrays for the constraint solver, up to 8 flex views
	@JvmField val flexItems = arrayOfNulls<FastLayoutParams>( 8 )	// cached: layout params of flex views
	@JvmField val flexIndices = IntArray( 8 )		// cached: original child indices of flex views
	@JvmField val flexIds = IntArray( 8 )			// cached: view IDs of flex views
	@JvmField val flexSizes = IntArray( 8 )			// cached: widths of flex views
	@JvmField val maxSizes = IntArray( 8 )			// cached: sizes scaled along with the width, -1 if none
	@JvmField val minSizes = IntArray( 8 )			// cached: min sizes of flex views
	@JvmField val anchorModes = IntArray( 8 )		// cached: anchor modes (CENTER, TO_END, TO_START)
	@JvmField val anchorIds = IntArray( 8 )			// cached: anchor view IDs, later resolved to flex indices
	@JvmField val anchorOffsets = IntArray( 8 )	// cached: pixel offsets from anchor targets
	@JvmField val newSizes = IntArray( 8 )			// cached: new computed sizes from solver
	@JvmField var flexCount: Int = 0				// cached: number of active flex views
	@JvmField val scratch = IntArray( 16 ) 			// *2 for solve order and visited flags in solver

	@JvmField val savedSizes = IntArray( 8 )
	@JvmField val savedPositions = IntArray( 8 )

	@JvmField var remeasuring: Boolean = false

	@JvmOverloads constructor( context: Context, attrs: AttributeSet? = null, defStyle: Int = 0, defStyleRes: Int = 0 ) : super( context, attrs, defStyle, defStyleRes )

	override fun generateLayoutParams(attrs: AttributeSet ): FastLayoutParams {
		return TextLayoutParams( context, attrs, 0, 0 )
	}

 	override fun generateLayoutParams2(attrs: AttributeSet?, attrsId: Int, defStyle: Int ): FastLayoutParams {
		return TextLayoutParams( context, attrs, attrsId, defStyle )
	}

	/**
	 * Override onMeasure to execute a second layout pass and solve for flex (stretchable)
	 * items based on anchor constraints.
	 */
	override fun onMeasure( widthSpec: Int, heightSpec: Int ) {
		// Compares the pass counter around super.onMeasure; an unchanged value means no new layout
		// pass ran, so the previous result stands.
		val passBefore = lastLayoutPass
		super.onMeasure( widthSpec, heightSpec )
		val passAfter = lastLayoutPass

		// Solve only when this measure ran a new layout pass
		if( passAfter == passBefore ) return

		// Phase 1: Filter flex items & check limits
		flexCount = 0
		val left = layoutLeft
		val right = layoutRight
		// Int.MIN_VALUE marks missing horizontal bounds; with under one pixel of room there is
		// nothing to distribute.
		if( right == Int.MIN_VALUE || right - left < 1 ) return

		val cc = childCount
		val flexItems = flexItems
		val flexIndices = flexIndices
		val flexIds = flexIds
		val flexSizes = flexSizes

		// Collect flex items that measured during this layout pass
		var fc = 0
		for( ci in 0 until cc ) {
			val child = getChildAt( ci )
			val p = child.layoutParams
			if( p !is TextLayoutParams || !p.flexEnabled ) continue
			// A flex child not measured in this pass aborts the whole solve, since its left and
			// right would be stale.
			if( p.measurePass != passAfter ) return
			// Children with flag 0x2000 are left out
			if( ( p.flags and 0x2000 ) != 0 ) continue
			// The scratch arrays hold at most 8 views; a ninth gives up instead of overflowing.
			if( fc == 8 ) return
			flexItems[ fc ] = p
			flexIndices[ fc ] = ci
			flexIds[ fc ] = child.id
			flexSizes[ fc ] = p.right - p.left
			fc++
		}
		if( fc == 0 ) return

		// Phase 1b: Include measured siblings anchored to flex views
		var total = fc
		for( ci in 0 until cc ) {
			val child = getChildAt( ci )
			val p = child.layoutParams as? FastLayoutParams ?: continue
			if( p is TextLayoutParams && p.flexEnabled ) continue
			var anchorsFlex = false
			val anchorLeft = p.anchorLeftId
			if( anchorLeft > 0 ) {
				// Only positive ids are real anchors; -1 means no anchor.
				for( fi in 0 until fc ) { if( flexIds[fi] == anchorLeft ) { anchorsFlex = true; break } }
			}
			if( !anchorsFlex ) {
				val anchorRight = p.anchorRightId
				if( anchorRight > 0 ) {
					for( fi in 0 until fc ) { if( flexIds[fi] == anchorRight ) { anchorsFlex = true; break } }
				}
			}
			if( !anchorsFlex ) continue
			if( p.measurePass != passAfter ) return
			// Flag 0x2000: counts as handled but isn't included in sizes[]
			if( ( p.flags and 0x2000 ) != 0 ) continue
			if( total == 8 ) return
			flexItems[ total ] = p
			flexIndices[ total ] = ci
			flexIds[ total ] = child.id
			flexSizes[ total ] = p.right - p.left
			total++
		}
		flexCount = total

		// Check if any flex item was compressed by a parent constraint
		var compressed = false
		for( fi in 0 until total ) {
			val p = flexItems[ fi ] ?: throw AssertionError( fi )
			if( p.left < left || p.right > right ) { compressed = true; break }
		}
		if( !compressed ) return

		// Phase 2: Give up if any handled child has flags 0x1800000
		for( ci in 0 until cc ) {
			val p = getChildAt( ci ).layoutParams as? FastLayoutParams ?: continue
			val fl = p.flags
			// This checks every child, not only the flex group; any such child without 0x2000
			// disables shrinking.
			if( ( fl and 0x1800000 ) != 0 && ( fl and 0x2000 ) == 0 ) return
		}

		// Phase 3: Classify constraints for each flex view
		// mode: CENTER (horizontally centered), TO_END (anchored by anchorLeftId), TO_START (anchored by anchorRightId)
		val constraintCenter = 0
		val constraintToEnd = 2
		val constraintToStart = 1

		val count = flexCount
		for( fi in 0 until count ) {
			val flexView = flexItems[ fi ] ?: throw AssertionError( fi )
			val fl = flexView.flags
			val ef = flexView.extraFlags

			// Determine anchor strategy, -1 if the constraints can't be handled
			val mode: Int
			// Any flag bit outside these masks, a row or column position, or anchoring on both
			// vertical sides makes the view unhandled.
			if( ( fl and 0x77f3fc.inv() ) == 0 && ( ef and 0xfffcfd.inv() ) == 0
				&& flexView.rowIndex < 0
				&& flexView.columnIndex == -1
				&& flexView.columnSpan == 0
				&& ( flexView.anchorTopId == -1 && ( fl and 4 ) == 0 || flexView.anchorBottomId == -1 && ( fl and 8 ) == 0 )
			) {
				val anchorLeftId = flexView.anchorLeftId
				val anchorRightId = flexView.anchorRightId
				mode = if( anchorLeftId == -1 ) {
					if( anchorRightId == -1 ) {
						if( ( flexView.gravity and Gravity.HORIZONTAL_GRAVITY_MASK ) == Gravity.CENTER_HORIZONTAL ) constraintCenter else -1
					} else if( anchorRightId > 0 ) {
						constraintToStart
					} else -1
				} else if( anchorLeftId > 0 && anchorRightId == -1 ) {
					constraintToEnd
				} else -1
			} else {
				mode = -1
			}
			if( mode < 0 ) return

			var width = flexSizes[ fi ]
			if( flexView is TextLayoutParams && flexView.flexEnabled ) {
				val flexChild = getChildAt( flexIndices[ fi ] )
				var minimum = flexView.minSize
				val measuredMinWidth = flexView.measuredMinSize
				// The minimum is the largest of minSize, measuredMinSize, the view's minimumWidth
				// and 1, capped at the current width. For example, minSize 40, measured 60 and
				// width 50 give 50.
				if( minimum <= measuredMinWidth ) minimum = measuredMinWidth
				if( flexChild is FastTextView ) {
					val minimumWidth = flexChild.minimumWidth
					if( minimum < minimumWidth ) minimum = minimumWidth
				}
				if( minimum < 1 ) minimum = 1
				// Minimum never exceeds the current width
				if( minimum < width ) width = minimum
				minSizes[ fi ] = width

				// Holds the measured height, which is scaled with the width later; -1 skips
				// scaling.
				maxSizes[ fi ] = if( ( fl and 0x200000 ) != 0 && flexView.width != ViewGroup.LayoutParams.WRAP_CONTENT ) {
					-1 // not scaled
				} else {
					flexView.bottom - flexView.top
				}
			} else {
				// Anchored siblings keep their width; centered ones or sized ones can't be handled
				if( mode == constraintCenter || ( fl and 0x300000 ) != 0 ) return
				minSizes[ fi ] = width
				maxSizes[ fi ] = -1
			}

			anchorModes[ fi ] = mode
			anchorIds[ fi ] = if( mode == constraintToStart ) {
				flexView.anchorRightId
			} else {
				flexView.anchorLeftId
			}

			// Saved before anything changes so the values can be put back after the extra measure.
			savedSizes[ fi ] = flexView.measuredSize
			savedPositions[ fi ] = flexView.pendingSize
		}

		// Phase 4: Resolve anchor IDs to indices and compute offsets
		val containerW = right - left
		for( fi in 0 until count ) {
			val flexView = flexItems[ fi ] ?: throw AssertionError( fi )
			val mode = anchorModes[ fi ]
			if( mode != constraintCenter ) {
				val anchorId = anchorIds[ fi ]
				var resolved = -1
				for( j in 0 until count ) {
					if( flexIds[ j ] == anchorId ) { resolved = j; break }
				}
				// An anchor outside the group can't be moved by the solver, so the layout is left
				// as measured.
				if( resolved < 0 ) return // anchor not in flex group
				anchorIds[ fi ] = resolved

				val anchorView = flexItems[ resolved ] ?: throw AssertionError( resolved )
				// Keeps the gap to the anchor. For TO_START, anchor left 100 and view right 90
				// give 10.
				anchorOffsets[fi] = if (mode == constraintToStart) anchorView.left - flexView.right else flexView.left - anchorView.right
			} else {
				anchorIds[ fi ] = 0 // center doesn't need anchor
				// Distance from the centered position. For container left 0, width 300, view width
				// 100 and view left 110, the offset is 110 - 0 - 100 = 10.
				anchorOffsets[ fi ] = flexView.left - left - ( containerW - flexSizes[ fi ] ) / 2
			}
		}

		// Phase 5: Order views so that every anchor comes before the views anchored to it.
		// scratch[0 until n] holds the order, scratch[n until 2n] marks queued views
		val n = flexCount
		val flexWidth = right - left
		var result = 3
		var ordered = true
		var queued = 0
		// Centered views are the roots. Any other view must point at another index inside the
		// group.
		for( ci in 0 until n ) {
			if( anchorModes[ ci ] == constraintCenter ) {
				scratch[ queued ] = ci; queued++
				scratch[ n + ci ] = 1
				continue
			}
			val anchor = anchorIds[ ci ]
			if( anchor < 0 || anchor >= n || anchor == ci ) { ordered = false; break }
			scratch[ n + ci ] = 0
		}
		if( ordered ) {
			if( queued == 0 ) {
				if( n != 0 ) ordered = false
			} else {
				var prevQueued = 0
				// Each round queues the views whose anchor is already queued. A round that adds
				// nothing means a cycle, which ends the loop.
				while( queued < n && queued != prevQueued ) {
					var next = queued
					for( ci in 0 until n ) {
						if( scratch[ n + ci ] == 0 && scratch[ anchorIds[ ci ] + n ] != 0 ) {
							scratch[ next ] = ci; next++
							scratch[ n + ci ] = 1
						}
					}
					prevQueued = queued
					queued = next
				}
				if( queued != n ) ordered = false
			}
		}

		// Phase 6: Run the distribution solver
		if( ordered ) {
			// Scale is fixed point: 0x1_0000 is 1.0 and 0 is 0.0. Result 3 means the views
			// couldn't be ordered.
			result = if( ConstraintSolver.solve( 0x1_0000, n, flexWidth, flexSizes, minSizes, anchorModes, anchorIds, anchorOffsets, newSizes, scratch ) ) {
				// Fits at scale 1.0: nothing to squeeze
				0
			} else if( !ConstraintSolver.solve( 0, n, flexWidth, flexSizes, minSizes, anchorModes, anchorIds, anchorOffsets, newSizes, scratch ) ) {
				// Doesn't fit even at scale 0.0
				2
			} else {
				// Binary search for the largest scale that fits
				var low = 0
				var high = 0x1_0000
				// Invariant: low always fits and high never does. This takes at most 16 steps.
				while( high - low > 1 ) {
					val mid = ( low + high ) ushr 1
					if( ConstraintSolver.solve( mid, n, flexWidth, flexSizes, minSizes, anchorModes, anchorIds, anchorOffsets, newSizes, scratch ) ) {
						low = mid
					} else {
						high = mid
					}
				}
				// Re-solve at best scale to populate newSizes
				ConstraintSolver.solve( low, n, flexWidth, flexSizes, minSizes, anchorModes, anchorIds, anchorOffsets, newSizes, scratch )
				1
			}
		}

		// Result 0 needs no change and 3 can't be solved. Result 2 still applies whatever the last
		// solve left in newSizes.
		if( ( result != 1 ) && ( result != 2 ) )
			return

		// Phase 7: Check if any view actually shrank, trigger re-measure
		var anyChanged = false
		for( fi in 0 until flexCount ) {
			val oldW = flexSizes[ fi ]
			val newW = newSizes[ fi ]
			// Sizes are only ever reduced here, never grown.
			if( newW >= oldW ) continue
			val flexView = flexItems[ fi ] ?: throw AssertionError( fi )
			flexView.measuredSize = newW

			var pendingW = maxSizes[ fi ]
			if( pendingW > 0 ) {
				// Recompute pendingSize using ratio from oldW to newW
				val scaledPending = (pendingW.toLong() * newW / oldW).toInt()
				val minPending = flexView.minPendingSize
				if( scaledPending < minPending ) {
					// Falls back to minPendingSize, but never above the current value.
					if( minPending < pendingW ) pendingW = minPending
				} else {
					pendingW = scaledPending
				}
				// Keeps the size at 1 or more.
				if( pendingW <= 0 ) pendingW = 1
				flexView.pendingSize = pendingW
			}
			anyChanged = true
		}
		// Set before the second measure so it is visible during it.
		remeasuring = anyChanged
		if( !anyChanged ) return
		// Advances the pass counter before measuring again.
		layoutPass++
		// Re-measure with new sizes
		super.onMeasure( widthSpec, heightSpec )

		// Restore original sizes
		if( remeasuring ) {
			remeasuring = false

			val fcFinal = flexCount
			for( fi in 0 until fcFinal ) {
				val p = flexItems[ fi ] ?: throw AssertionError( fi )
				// Restores the original values so the next measure starts from the unshrunk sizes.
				p.measuredSize = savedSizes[ fi ]
				p.pendingSize = savedPositions[ fi ]
			}
		}
	}
}
