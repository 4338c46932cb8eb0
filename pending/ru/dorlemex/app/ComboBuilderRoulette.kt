/*
 * The roulette-only part of the first ComboBuilderSheet body, written against another kit (RouletteCard,
 * GlassCard, LiquidGlassPriceButton, strictTap, AppIconButton, IngredientModifierContent, client.addCustomCombo,
 * ComboDraftPart). ComboBuilderSheet in ComboBuilder.kt hosts the kinetic drum content instead; kept out of the build.
 */
package ru.dorlemex.app

    // Wraps any index, also a negative one, into 0 until size.
    fun wrappedIndex(index: Int, size: Int): Int = if (size <= 0) 0 else ((index % size) + size) % size

    // Modifier picks are kept per slot and item, so another item in the slot starts without them.
    fun picksFor(picks: SnapshotStateMap<Pair<Int, String>, List<String>>, slotIndex: Int, item: MenuItemDto): List<String> =
        picks[slotIndex to item.id].orEmpty()

    // Flags both cards when the committed halves are the same item, but never during a spin.
    val sameHalf = halves && !isSpinning && leftSelectedId != null && leftSelectedId == rightSelectedId
    // Scales the wheel linearly with the size's position among the options, from 0.88 for the
    // first to 1.0 for the last; with three sizes the middle one gives 1/2 * 0.12 + 0.88 = 0.94.
    // One size or reduced motion keeps 1.
    val targetWheelScale = if (sizes.size > 1 && !reduceMotion) {
        sizes.indexOf(selectedSize).coerceAtLeast(0).toFloat() / (sizes.size - 1) * 0.12f + 0.88f
    } else 1f
    // The scale is a graphics-layer transform, so animating it never changes the layout of the
    // stage.
    val wheelScale by animateFloatAsState(targetWheelScale, spring(0.78f, 350f), label = "wheelScale")

    // Persists the first use only once; later calls return early, without writing to the cache.
    fun markWheelInteracted() {
        if (wheelInteracted) return
        wheelInteracted = true
        client.cache.edit().putBoolean("wheelInteracted", true).apply()
    }

    // Does nothing while a spin runs, when either side has no options, or when both sides are
    // locked.
    fun spinWheel() {
        if (isSpinning || leftOptions.isEmpty() || rightOptions.isEmpty()) return
        if (leftLocked && rightLocked) return
        isSpinning = true
        haptic.performHapticFeedback(HapticFeedbackType.LongPress)
        markWheelInteracted()

        // Starts the display from the committed ids so the cards don't jump before the first
        // animation frame.
        spinDisplayLeftId = leftSelectedId
        spinDisplayRightId = rightSelectedId

        val leftBase = leftRotation.value.roundToInt()
        val rightBase = rightRotation.value.roundToInt()

        // A locked side keeps its current position; an unlocked one draws a uniformly random
        // target index.
        val leftTarget = if (leftLocked) wrappedIndex(leftBase, leftOptions.size) else Random.nextInt(leftOptions.size)
        val rightTarget = if (rightLocked) wrappedIndex(rightBase, rightOptions.size) else Random.nextInt(rightOptions.size)

        // The end value adds full turns plus the forward distance to the target, so the wheel
        // always moves forward and stops on it. Example: base 5, size 4, target 1 gives 5 + 8 + (1
        // - 5).mod(4) = 13, and wrappedIndex(13, 4) = 1. The right side turns three times, the
        // left twice.
        val leftEnd = if (leftLocked) leftBase else leftBase + 2 * leftOptions.size + (leftTarget - leftBase).mod(leftOptions.size)
        val rightEnd = if (rightLocked) rightBase else rightBase + 3 * rightOptions.size + (rightTarget - rightBase).mod(rightOptions.size)

        // With reduced motion the duration is zero, so the rotation jumps to its end value at
        // once.
        val duration = if (reduceMotion) 0 else 1200
        val easing = CubicBezierEasing(0.15f, 0f, 0.1f, 1f)

        // Both halves animate in concurrent child coroutines; each frame maps the rounded rotation
        // to the option shown under it.
        spinJob = scope.launch {
            val leftSpin = launch {
                leftRotation.animateTo(leftEnd.toFloat(), tween(duration, easing = easing)) {
                    spinDisplayLeftId = leftOptions[wrappedIndex(value.roundToInt(), leftOptions.size)].id
                }
            }
            val rightSpin = launch {
                rightRotation.animateTo(rightEnd.toFloat(), tween(duration, easing = easing)) {
                    spinDisplayRightId = rightOptions[wrappedIndex(value.roundToInt(), rightOptions.size)].id
                }
            }
            // Both animations are joined before the targets are committed, so the selections and
            // price change once, after the wheels stop. A cancelled spin never reaches the commit.
            leftSpin.join()
            rightSpin.join()
            leftSelectedId = leftOptions[leftTarget].id
            rightSelectedId = rightOptions[rightTarget].id
            isSpinning = false
            haptic.performHapticFeedback(HapticFeedbackType.LongPress)
        }
    }

    // The bottom bar shows the total or a fallback label, and its title states why the button is
    // disabled.
    AppBottomSheet(
        title = rule.name,
        onDismiss = onDismiss,
        bottomBar = {
            LiquidGlassPriceButton(
                price = total?.let { Format.money(it) } ?: "Недоступно",
                title = when {
                    !valid -> "Недостаточно частей"
                    submitting -> "Добавляем..."
                    else -> "Добавить"
                },
                enabled = valid && !submitting,
                modifier = Modifier
                    .fillMaxWidth()
                    .padding(horizontal = 14.dp, vertical = 10.dp)
                    .strictTap {
                        // Re-checks validity at tap time, since the tap handler is attached
                        // regardless of the enabled flag.
                        if (!valid) return@strictTap
                        submitting = true
                        // Sends each part's slot index, item id and its modifier option ids with
                        // the size and quantity. On success it vibrates and closes the sheet,
                        // leaving submitting set; on failure it shows the error and re-enables the
                        // button.
                        scope.launch { try { client.addCustomCombo(rule, selectedSize, selections.map { ComboDraftPart(it.slotIndex, it.itemId, it.modifierOptionIds) }, quantity); haptic.performHapticFeedback(HapticFeedbackType.LongPress); onDismiss() } catch (error: Throwable) { client.showError(error); submitting = false } }
                    }
            )
        }
    ) {
        // The hint appears only in the two-slot layout, until the wheel is first spun, and while
        // too few parts resolve.
        val shouldShowGuide = halves && !wheelInteracted && selections.size < rule.minFilledParts

        Column(modifier = Modifier.padding(horizontal = 18.dp, vertical = 8.dp), verticalArrangement = Arrangement.spacedBy(12.dp)) {
            // The stage has a fixed height of 322dp; its measured size is stored in stageSize.
            BoxWithConstraints(
                modifier = Modifier
                    .fillMaxWidth()
                    .height(322.dp)
                    .onGloballyPositioned { coords ->
                        stageSize = coords.size.toSize()
                    },
                contentAlignment = Alignment.Center
            ) {
                // Half the width minus 9dp per card; two cards plus the 12dp gap take the full
                // width minus 6dp before the wheel scale is applied.
                val cardWidth = (maxWidth / 2f) - 9.dp
                if (halves) {
                    Row(
                        modifier = Modifier.graphicsLayer { scaleX = wheelScale; scaleY = wheelScale },
                        horizontalArrangement = Arrangement.spacedBy(12.dp),
                        verticalAlignment = Alignment.Top
                    ) {
                        Column(
                            modifier = Modifier
                                .width(cardWidth)
                                .onGloballyPositioned { coords -> leftCardCenter = coords.boundsInRoot().center },
                            horizontalAlignment = Alignment.CenterHorizontally
                        ) {
                            // Tapping a card spins both wheels; onSelect sets the committed id
                            // directly and skips the write when the id is unchanged.
                            RouletteCard(
                                options = leftOptions,
                                selectedId = leftSelected,
                                highlighted = sameHalf,
                                locked = leftLocked,
                                reduceMotion = reduceMotion,
                                rotation = leftRotation.value,
                                onSelect = { id -> if (leftSelectedId != id) { leftSelectedId = id } },
                                onTap = { spinWheel() }
                            )
                            // The label shows the number of modifier picks stored for the
                            // displayed item in this slot, or the add prompt when there are none.
                            val leftPicks = leftItem?.let { picksFor(picks, slots[0].slotIndex, it) }.orEmpty()
                            Text(
                                text = if (leftPicks.isEmpty()) "Допы +" else "\u2295 ${leftPicks.size}",
                                modifier = Modifier
                                    .padding(top = 4.dp)
                                    .clickable(enabled = leftItem != null && !isSpinning) { modifierSlot = slots[0].slotIndex },
                                fontSize = 12.sp,
                                color = Color(0xFFFF8A5B),
                                lineHeight = 13.sp
                            )
                        }
                        Column(modifier = Modifier.width(cardWidth), horizontalAlignment = Alignment.CenterHorizontally) {
                            RouletteCard(
                                options = rightOptions,
                                selectedId = rightSelected,
                                highlighted = sameHalf,
                                locked = rightLocked,
                                reduceMotion = reduceMotion,
                                rotation = rightRotation.value,
                                onSelect = { id -> if (rightSelectedId != id) { rightSelectedId = id } },
                                onTap = { spinWheel() }
                            )
                            val rightPicks = rightItem?.let { picksFor(picks, slots[1].slotIndex, it) }.orEmpty()
                            Text(
                                text = if (rightPicks.isEmpty()) "Допы +" else "\u2295 ${rightPicks.size}",
                                modifier = Modifier
                                    .padding(top = 4.dp)
                                    .clickable(enabled = rightItem != null && !isSpinning) { modifierSlot = slots[1].slotIndex },
                                fontSize = 12.sp,
                                color = Color(0xFFFF8A5B),
                                lineHeight = 13.sp
                            )
                        }
                    }
                } else {
                    Column(horizontalAlignment = Alignment.CenterHorizontally) {
                        // Vertical padding of 110dp, half the 220dp list height, gives room above
                        // the first card and below the last one so they can scroll toward the
                        // middle.
                        LazyColumn(modifier = Modifier.width(cardWidth).height(220.dp), contentPadding = PaddingValues(vertical = 110.dp), verticalArrangement = Arrangement.spacedBy(8.dp)) {
                            // Reads picksSnapshot during composition, so a tap that stores the
                            // next candidate redraws its card.
                            itemsIndexed(slots) { _, slot ->
                                val value = picksSnapshot[slot.slotIndex]
                                GlassCard(modifier = Modifier.padding(horizontal = 9.dp).fillMaxWidth().height(98.dp).strictTap {
                                    // Each tap moves the slot to its next candidate that has the selected size.
                                    val options = client.candidates(slot, rule).filter { selectedSize.isEmpty() || it.sizeNamed(selectedSize) != null }
                                    if (options.isNotEmpty()) {
                                        val current = options.indexOfFirst { it.id == value }
                                        picksSnapshot[slot.slotIndex] = options[wrappedIndex(current + 1, options.size)].id
                                    }
                                }) {
                                    Column(modifier = Modifier.fillMaxSize(), horizontalAlignment = Alignment.CenterHorizontally, verticalArrangement = Arrangement.Center) {
                                        Text(visualImageForCategory(slot.categoryCode), fontSize = 26.sp, color = palette.accent)
                                        Text(slot.displayName, fontWeight = FontWeight.Bold, lineHeight = 13.sp, fontSize = 11.sp, maxLines = 2, color = palette.foreground)
                                        Text("Выбрать ›", fontSize = 11.sp, color = Color(0xFFFF8A5B))
                                        if (value != null) {
                                            // The card shows the name of the stored pick, looked
                                            // up among the slot's current candidates; an id no
                                            // longer offered shows an empty line.
                                            val option = client.candidates(slot, rule).firstOrNull { it.id == value }
                                            Text(option?.name.orEmpty(), fontSize = 11.sp, color = palette.mutedForeground)
                                        }
                                    }
                                }
                            }
                        }
                        Spacer(Modifier.height(36.dp))
                        // Switches only between the first and last sizes; any size in between is
                        // never chosen from here. Each switch also clears picksSnapshot through
                        // its remember key.
                        AppIconButton(onClick = { selectedSize = if (selectedSize == sizes.firstOrNull()) sizes.lastOrNull().orEmpty() else sizes.firstOrNull().orEmpty() }, modifier = Modifier.padding(bottom = 4.dp)) {
                            Icon(Icons.Default.SwapVert, null)
                        }
                    }
                }
            }

            // The summary shows the name, the averaged calories, the unit price, the required part
            // range when the combo is invalid, and the fixed-price savings.
            Row(modifier = Modifier.fillMaxWidth().padding(bottom = 4.dp), verticalAlignment = Alignment.CenterVertically) {
                Column(modifier = Modifier.weight(1f)) {
                    Text(name, fontSize = 15.sp, fontWeight = FontWeight.Bold, maxLines = 2)
                    if (nutrition != null) {
                        Text(nutrition, fontSize = 11.sp, color = palette.mutedForeground)
                    }
                    if (unitPrice != null) {
                        Text(Format.money(unitPrice), fontSize = 11.sp, color = palette.mutedForeground)
                    }
                    if (!valid) {
                        Text("Нужно ${rule.minFilledParts}-${rule.maxFilledParts} частей", fontSize = 11.sp, color = palette.mutedForeground)
                    }
                    if (fixedEconomy != null && valid) {
                        Text("Разница ${Format.money(fixedEconomy)}", fontSize = 11.sp, color = palette.mutedForeground)
                    }
                }
            }

            // The row has a fixed height, so showing or hiding the hint does not move the content
            // below it.
            Row(modifier = Modifier.fillMaxWidth().padding(top = 4.dp).height(20.dp), verticalAlignment = Alignment.CenterVertically) {
                if (shouldShowGuide) {
                    Text("дрыгни колесом!", fontSize = 14.sp, fontWeight = FontWeight.Medium, color = Color(0xFFFF8A5B))
                }
            }

            Spacer(Modifier.height(72.dp))
        }
    }

    // A separate sheet for the item held in detail, showing its image and description; dismissing
    // it clears detail.
    detail?.let { item ->
        AppBottomSheet(title = item.name, onDismiss = { detail = null }) {
            Column(modifier = Modifier.padding(horizontal = 18.dp, vertical = 4.dp), verticalArrangement = Arrangement.spacedBy(8.dp)) {
                item.secureImageUrl?.let { image -> AsyncImage(image, null, modifier = Modifier.fillMaxWidth().height(180.dp).clip(RoundedCornerShape(28.dp)), contentScale = ContentScale.Crop) }
                Text(item.description ?: "Состав указан на фото блюда.", color = palette.mutedForeground)
            }
        }
    }

    // The part is resolved only in the two-slot layout: the first slot's index maps to the left
    // item, any other index to the right item. Otherwise nothing is shown.
    modifierSlot?.let { slotIndex ->
        val part = if (halves) {
            if (slotIndex == slots[0].slotIndex) leftItem else rightItem
        } else null
        if (part != null) {
            // Each change from the modifier content is written straight into picks under the slot
            // and item id, so Save only closes the sheet and dismissing keeps the changes.
            AppBottomSheet("Допы · ${part.name}", onDismiss = { modifierSlot = null }, bottomBar = {
                PrimaryButton("Сохранить", modifier = Modifier.fillMaxWidth().padding(18.dp).strictTap { modifierSlot = null })
            }, content = {
                IngredientModifierContent(part, picksFor(picks, slotIndex, part)) { picks[slotIndex to part.id] = it }
            })
        }
    }
