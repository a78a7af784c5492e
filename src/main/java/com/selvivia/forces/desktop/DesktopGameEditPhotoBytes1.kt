package com.selvivia.forces.desktop
