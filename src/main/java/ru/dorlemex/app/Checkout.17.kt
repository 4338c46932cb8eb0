package ru.dorlemex.app
